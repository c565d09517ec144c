/*
 * Tells the user whether driving data is being shared with the insurance partner, and how to reach
 * them by phone. onCreateView sizes a top Space, sets the activity title, and fills the partner
 * terms link when a terms URL exists. It then builds the sharing text with the partner's phone
 * number appended as a tappable span that opens the dialer.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.ui.views.HTMLTextView;

public class DataSharingFragment extends Fragment{

	HTMLTextView dataSharingText;
	Space viewContainer;
	HTMLTextView dataTermsText;
	
	
	/**
	 * Only onCreateView reads this, so setContainerHeight must be called before the view is
	 * created; at 0 the Space gets zero height.
	 */
	int containerHeight;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
	{
		final View root = inflater.inflate( R.layout.fragment_data_sharing, container, false );
		ButterKnife.inject( this, root );
		/** set our layout's height from the height given through setContainerHeight **/
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, containerHeight );
	    viewContainer.setLayoutParams( params );
		getActivity().setTitle (R.string.data_sharing_title);
	      
	    // the partner's terms URL, if one is given
	    String partnerTermsUrl = InsuranceManager.getInstance().getProgramInfo().termsUrl;
	    // With no terms URL, dataTermsText keeps the text from the layout.
	    if (partnerTermsUrl != null)
	    {
	    	String partnerTermsTitle = String.valueOf(getResources().getText(R.string.data_sharing_partner_terms_title));
	      
	    	// replace all instances of the link prefix ("http://") with the partner URL:
	    	partnerTermsTitle = partnerTermsTitle.replace("http://", partnerTermsUrl);
	    	dataTermsText.setHTMLText(partnerTermsTitle);
	    }
	      
	    String sharingTerms;
	    // The on or off wording is chosen from isSharingData, then passed through getPhrasedString
	    // with the insurance partner substitution.
	    if (InsuranceManager.getInstance().isSharingData())
	    	sharingTerms = InsuranceManager.getInstance().getPhrasedString(R.string.data_sharing_terms_on, InsuranceManager.Substitution.InsurancePartner);
	    else
	    	sharingTerms = InsuranceManager.getInstance().getPhrasedString(R.string.data_sharing_terms_off, InsuranceManager.Substitution.InsurancePartner);
	      
	      
	    // Must not be null: phoneNumber.length() below would throw NullPointerException.
	    final String phoneNumber = InsuranceManager.getInstance().getProgramInfo().phoneNumber;
	      
	    SpannableString spannableString = new SpannableString(sharingTerms + phoneNumber);
	    // The span covers exactly the appended number. With 40 characters of terms and "5551234",
	    // it runs from index 40 to 47, start included and end excluded.
	    spannableString.setSpan(new ClickableSpan() {
	      @Override public void onClick (View widget) {
	        String dialString = "tel:" + phoneNumber;
	        Intent callIntent = new Intent(Intent.ACTION_DIAL);
	        callIntent.setData(Uri.parse(dialString));
	        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	        startActivity(callIntent);
	      }
	    }, sharingTerms.length(), sharingTerms.length() + phoneNumber.length(), 33);

	    // Uses the same range as the click span, so the tappable text is also the coloured text.
	    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.data_sharing_phone_link)), sharingTerms.length(), sharingTerms.length() + phoneNumber.length(), 33);
	      
	    dataSharingText.setText(spannableString);
	    // Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
	    dataSharingText.setMovementMethod(LinkMovementMethod.getInstance());
	      
	    return( root );
	}

	@Override
    public void onDestroyView()
    {
		ButterKnife.reset(this);
	    super.onDestroyView();
    }
	
	public void setContainerHeight(int containerHeight)
	{
		this.containerHeight = containerHeight;
	}
	
}

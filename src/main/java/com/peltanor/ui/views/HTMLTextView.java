/*
 * Displays HTML on a TextView by parsing it and rebuilding the spans on plain text. Unlike the
 * button variant, it uses Roboto fonts loaded from the app's assets, coloured tappable links and
 * half-size superscripts. applyAttributes runs from every constructor. It loads the three
 * typefaces into static fields on first use and, when the layout sets android:text to a string
 * resource, passes that string through setHTMLText. Bold and italic become AutomaticTypefaceSpans,
 * which put the chosen typeface on the paint at measure and draw time and fake any style it lacks.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltanor.R;

public class HTMLTextView extends TextView {
    /**
     * These are static so the asset fonts load once and are shared by every instance; each stays
     * null until the first view is constructed.
     */
    private static Typeface boldTypeface;
    private static Typeface italicTypeface;
    private static Typeface boldItalicTypeface;

    public HTMLTextView(Context context){
        super(context);
        applyAttributes(context, null);
    }

    public HTMLTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public HTMLTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    public void applyAttributes(Context context, AttributeSet attrs){
        if(boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        }
        if(italicTypeface == null) {
            italicTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Italic.ttf");
        }
        if(boldItalicTypeface == null) {
            boldItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldItalic.ttf");
        }

        // attrs is null from the one-argument constructor, so only views inflated from XML get
        // here.
        if(attrs != null) {
            final String androidns = "http://schemas.android.com/apk/res/android";
            // A literal text value rather than a string resource returns the default 0, and in
            // that case the text TextView already set is kept.
            int resource = attrs.getAttributeResourceValue(androidns, "text", 0);
            if (resource != 0) {
                setHTMLText(context.getString(resource));
            }
        }
    }
    public void setHTMLText(String html){
        Spanned parsedHTML = Html.fromHtml(html);
        StyleSpan[] spans = parsedHTML.getSpans(0, parsedHTML.length(), StyleSpan.class);
        URLSpan[] urlSpans = parsedHTML.getSpans(0, parsedHTML.length(), URLSpan.class);
        SuperscriptSpan[] superscriptSpans = parsedHTML.getSpans(0, parsedHTML.length(), SuperscriptSpan.class);
        Spannable newText = new SpannableString(parsedHTML.toString());

        // The overlap check compares only against the range of the previous span in the array.
        int prevStart = 0, prevEnd = 0;
        for(StyleSpan span : spans){
            int start = parsedHTML.getSpanStart(span);
            int end = parsedHTML.getSpanEnd(span);

            // Overlapping style spans: bold-italic on the shared range, own style on the rest
            if(start < prevEnd){
                // The shared range starts at the later of the two starts and runs to prevEnd.
                newText.setSpan(new AutomaticTypefaceSpan(boldItalicTypeface), start < prevStart ? prevStart : start, prevEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                applyStyle(span, newText, start, prevStart);
                applyStyle(span, newText, prevEnd, end);
            }else {
                applyStyle(span, newText, start, end);
            }
            prevStart = start;
            prevEnd = end;
        }
        for(URLSpan span : urlSpans){
            newText.setSpan(new android.text.style.URLSpan(span.getURL()), parsedHTML.getSpanStart(span), parsedHTML.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Colours the link text light_blue over the same range as the URL span.
            newText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), parsedHTML.getSpanStart(span), parsedHTML.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // LinkMovementMethod makes link spans respond to taps; it is installed as soon as any
            // link has a non-empty URL.
            if(span.getURL().length() > 0) {
                 setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        for(SuperscriptSpan span : superscriptSpans){
            newText.setSpan(new android.text.style.SuperscriptSpan(), parsedHTML.getSpanStart(span), parsedHTML.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // RelativeSizeSpan 0.5 draws the raised text at half size.
            newText.setSpan(new android.text.style.RelativeSizeSpan(0.5f), parsedHTML.getSpanStart(span), parsedHTML.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        setText(newText);
    }

    public void applyStyle(StyleSpan span, Spannable newText, int start, int end){
        // Only BOLD and ITALIC produce a span; any other style value adds nothing.
        switch(span.getStyle()){
            case Typeface.BOLD:
                newText.setSpan(new AutomaticTypefaceSpan(boldTypeface), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case Typeface.ITALIC:
                newText.setSpan(new AutomaticTypefaceSpan(italicTypeface), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
        }
    }
    public class AutomaticTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public AutomaticTypefaceSpan(Typeface type) {
            super("");
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, newType);
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            int oldStyle;

            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Holds the style bits the paint's current typeface has but tf lacks. For example,
            // bold (1) against italic (2) gives 1, so fake bold is switched on.
            int fakeStyle = oldStyle & ~tf.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A skew of -0.25 slants the text to imitate italic.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}

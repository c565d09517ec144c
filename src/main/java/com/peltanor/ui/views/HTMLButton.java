/*
 * Shows HTML-formatted text on a Button. It parses the text with Html.fromHtml and rebuilds the
 * result on a plain SpannableString. Bold and italic StyleSpans become AutomaticTypefaceSpans that
 * carry the platform's default bold, italic or bold-italic typeface, and link spans are copied
 * with their URL. Other spans from the parse are not carried over. At measure and draw time,
 * AutomaticTypefaceSpan puts its typeface on the paint and fakes any style the paint already had
 * that the new typeface lacks.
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
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.Button;

public class HTMLButton extends Button {
    /**
     * Default-family typefaces shared by all instances and created once, when the class loads.
     */
    private static Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
    private static Typeface italicTypeface = Typeface.defaultFromStyle(Typeface.ITALIC);
    private static Typeface boldItalicTypeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);

    protected HTMLButton(){
        super(null);
    }

    public HTMLButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setHTMLText(String html){
        Spanned parsedHTML = Html.fromHtml(html);
        StyleSpan[] spans = parsedHTML.getSpans(0, parsedHTML.length(), StyleSpan.class);
        URLSpan[] urlSpans = parsedHTML.getSpans(0, parsedHTML.length(), URLSpan.class);
        // Only the plain characters carry over; the spans are added again below.
        Spannable newText = new SpannableString(parsedHTML.toString());

        // prevStart and prevEnd hold the previous style span's range, so overlap is checked only
        // against the span just before it in the getSpans array.
        int prevStart = 0, prevEnd = 0;
        for(StyleSpan span : spans){
            int start = parsedHTML.getSpanStart(span);
            int end = parsedHTML.getSpanEnd(span);

            // Overlapping style spans: bold-italic on the shared range, own style on the rest
            if(start < prevEnd){
                // For example, bold 0..10 followed by italic 5..15 gives bold-italic on 5..10 and
                // italic on 10..15. The earlier bold span on 0..10 stays in place underneath.
                newText.setSpan(new AutomaticTypefaceSpan(boldItalicTypeface), start < prevStart ? prevStart : start, end < prevEnd ? end : prevEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                if(start < prevStart) applyStyle(span, newText, start, prevStart);
                if(end > prevEnd) applyStyle(span, newText, prevEnd, end);
            }else {
                applyStyle(span, newText, start, end);
            }
            prevStart = start;
            prevEnd = end;
        }
        for(URLSpan span : urlSpans){
            // Creates a new URLSpan with the same URL over the same range.
            newText.setSpan(new android.text.style.URLSpan(span.getURL()), parsedHTML.getSpanStart(span), parsedHTML.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        setText(newText);
    }

    public void applyStyle(StyleSpan span, Spannable newText, int start, int end){
        // Only BOLD and ITALIC produce a span; any other style value, including BOLD_ITALIC, adds
        // nothing.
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
            // The family name is left empty because the typeface is passed in directly, and the
            // overridden update methods never call the superclass.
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

            // Holds the style bits the old typeface had but tf lacks. For example, a bold paint
            // (1) with an italic tf (2) gives 1 & ~2 = 1, so bold is faked.
            int fakeStyle = oldStyle & ~tf.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A skew of -0.25 slants the glyphs to imitate italic.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}

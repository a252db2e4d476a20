// Host stand-in for a WebView that shows a web page of a given size. Robolectric's WebView draws
// nothing and its capturePicture answers null; this one is laid out at the page's size and records
// a Picture of its laid-out size with a plain page drawn on it: a white sheet with a grey band
// every 1000 pixels, so a capture shows where it is.
package host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.webkit.WebView;

public class PageWebView extends WebView {
    private final int pageWidth;
    private final int pageHeight;

    public PageWebView(Context context, int pageWidth, int pageHeight) {
        super(context);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    // A real WebView's provider hands the frame back to View; Robolectric's keeps no frame.
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(pageWidth, pageHeight);
    }

    @Override
    public Picture capturePicture() {
        int width = getWidth();
        int height = getHeight();
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        canvas.drawColor(Color.WHITE);
        Paint band = new Paint();
        band.setColor(Color.GRAY);
        for (int top = 0; top < height; top += 1000) {
            canvas.drawRect(0, top, width, Math.min(top + 100, height), band);
        }
        picture.endRecording();
        return picture;
    }
}

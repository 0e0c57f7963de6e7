/*
 * Indents the first lines of a paragraph by a fixed number of pixels and draws nothing in the
 * margin.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * 缩进
 *
 */
public class IndentSpan  implements LeadingMarginSpan.LeadingMarginSpan2{
    private int indent; // 缩进的像素
    private int lineCount;

    /**
     * 缩进
     * @param lineCount 前多少行缩进
     * @param indent 缩进的像素
     */
    public IndentSpan(int lineCount,int indent){
        this.indent=indent;
        this.lineCount=lineCount;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

    }
    @Override
    public int getLeadingMargin(boolean first) {
        // The layout passes first as true for the first lineCount lines, so with lineCount 2 and
        // indent 40 those two lines start 40 pixels in and later lines start at 0.
        return first ? indent : 0;
    }
    @Override
    public int getLeadingMarginLineCount() {
        return lineCount;
    }
}

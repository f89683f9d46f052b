/*
 * Checks AudioSeekBar on its own under Robolectric, with no activity around it. It covers layout
 * attributes that set the total and both markers, where the first label's baseline falls at an
 * exact height, how markers stay inside the track when they or the total change, and how
 * millisecond values are formatted.
 */
package org.welmetro.sportyplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AudioSeekBarTest {

  Context context = RuntimeEnvironment.getApplication();

  @Test
  public void layoutAttributesSetItUp() {
    AudioSeekBar bar = new AudioSeekBar(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.total, "60000")
        .addAttribute(R.attr.start, "5000")
        .addAttribute(R.attr.end, "90000")
        .addAttribute(R.attr.textColor, "#ff0000ff")
        .build());
    assertEquals(5000, bar.getStartPos());
    // The end attribute of 90000 is beyond the total of 60000, so the end marker comes out as
    // 60000.
    assertEquals(60000, bar.getEndPos()); // clamped to the total
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's text metrics
  public void labelsSitBelowTheTopAtAnExactHeight() {
    AudioSeekBar bar = new AudioSeekBar(context); // as a layout with layout_height="60px" gives it
    bar.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
    bar.layout(0, 0, 400, 60);
    List<Float> baselines = new ArrayList<>();
    // This Canvas draws nothing and only records the y of each drawText call, so the first label's
    // baseline can be checked.
    bar.draw(new Canvas() {
      @Override public void drawText(String text, float x, float y, Paint paint) { baselines.add(y); }
    });
    Paint text = new Paint();
    text.setTextSize(new TextView(context).getTextSize());
    // ascent() is negative, so padding top minus ascent is the baseline that puts the text's top
    // at the top padding. The 0.5 allows for rounding.
    assertEquals(bar.getPaddingTop() - text.ascent(), baselines.get(0), 0.5f);
  }

  @Test
  public void markersAreClampedToTheTrack() {
    AudioSeekBar bar = new AudioSeekBar(context);
    bar.setTotal(10000);
    bar.setStart(-5);
    assertEquals(0, bar.getStartPos());
    bar.setEnd(12000);
    assertEquals(10000, bar.getEndPos());
    bar.setStart(8000);
    // Shrinking the total to 6000 leaves start at 8000, outside the track. The test expects start
    // reset to 0 rather than held at 6000, and end brought down from 10000 to 6000.
    bar.setTotal(6000);
    assertEquals(0, bar.getStartPos());
    assertEquals(6000, bar.getEndPos());
  }

  @Test
  public void valuesShowAsMinutesAndSeconds() {
    AudioSeekBar bar = new AudioSeekBar(context);
    assertEquals("1:15", bar.formatValues(75000));
    // 3723000 ms is 3723 s, or 1 h 2 min 3 s. Seconds are padded to two digits and minutes are
    // not.
    assertEquals("1:2:03", bar.formatValues(3723000));
  }
}

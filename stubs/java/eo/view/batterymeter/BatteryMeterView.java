// Stand-in for eo.view.batterymeter (not served by any registry; see the README): a battery outline
// filled up to the charge level, green while charging, white otherwise.
package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryMeterView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int chargeLevel;
    private boolean charging;

    public BatteryMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChargeLevel(int chargeLevel) {
        this.chargeLevel = Math.max(0, Math.min(100, chargeLevel));
        invalidate();
    }

    public int getChargeLevel() {
        return chargeLevel;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        invalidate();
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(), terminal = height / 10, stroke = width / 10;
        paint.setColor(Color.WHITE);
        canvas.drawRect(width / 3, 0, width * 2 / 3, terminal, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(stroke / 2, terminal + stroke / 2, width - stroke / 2, height - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(charging ? Color.GREEN : Color.WHITE);
        float empty = (height - terminal - 2 * stroke) * (100 - chargeLevel) / 100;
        canvas.drawRect(stroke, terminal + stroke + empty, width - stroke, height - stroke, paint);
    }
}

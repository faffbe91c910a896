package com.ixnebex.myspeed.model;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ixnebex.myspeed.R;

/**
 * this class is used to render a needle pointer over the dial image and animating the same
 * according to the received speed.
 */
public class SpeedometerView extends View {

    private static final String TAG = "Speedometer";
    Context context;
    Bitmap needle = null, speedo_meter = null, needleBase = null;
    Matrix matrix_needle;
    /**
     * Static, so every SpeedometerView shares one needle angle and a new view starts where the
     * last one left off; 238.5 is the zero-speed position.
     */
    public static float angle_of_deviation = 238.5f;
    public static final float minAngle = 238.5f;

    final float NOTCH0 =  0f,
            NOTCH_75 = 0.75f,
            NOTCH2 = 2f,
            NOTCH5 = 5f,
            NOTCH10 = 10f,
            NOTCH17_5 = 17.5f,
    NOTCH30 = 30f,
            NOTCH50 = 50f,
            NOTCH100 = 100f,
            maxSpeed = NOTCH100;

    // speed covered per degree of needle rotation within each segment of the dial
    final float FACTOR_75 = 0.024f,
            FACTOR2 = 0.039f,
            FACTOR5 = 0.115f,
            FACTOR10 = 0.15f,
            FACTOR17_5 = 0.245f,
            FACTOR30 = 0.47f,
            FACTOR50 = 0.67f,
            FACTOR100 = 1.65f;

    // needle angle at the start of each segment of the dial
    final float OFFSET_75 = minAngle;
    /**
     * Each offset is the previous one plus that segment's speed span divided by its factor, so the
     * needle is continuous at every notch. Example: OFFSET2 = 238.5 + 0.75 / 0.024 = 269.75;
     * OFFSET5 = 269.75 + 1.25 / 0.039 ≈ 301.80.
     */
    final float OFFSET2 = 269.75f,
            OFFSET5 = 301.80127f,
    OFFSET10 =  327.8882f,
            OFFSET17_5 = 361.22156f,
    OFFSET30 = 391.8338f,
            OFFSET50 = 418.42953f,
    OFFSET100 = 448.28027f;

    /**
     * Holds the most recently constructed view; setSpeed redraws this one, not necessarily the
     * instance it was called on.
     */
    public static SpeedometerView speedometerView;


    public SpeedometerView(Context context) {
        super(context);
        initializeView(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);

    }

    private void initializeView(Context context) {
        this.context = context;
        speedometerView = this;
        releaseImageResources();
        speedo_meter =  getImage(R.drawable.new_dial2);
        needle = getImage(R.drawable.needle);
    }

    /**
     * This method is used to get bitmap from resources
     *
     * @param i drawable resource id
     * @return the decoded bitmap
     */
    public Bitmap getImage(int i) {
        return (BitmapFactory.decodeResource(getResources(), i));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Expects both bitmaps to be loaded, and releaseImageResources leaves them null. The dial
        // is centred horizontally and placed at one third of the height.
        canvas.drawBitmap(  speedo_meter,
                canvasWidth / 2 - speedo_meter.getWidth() / 2,
                canvasHeight / 3 - speedo_meter.getHeight() / 3,
                null);

        matrix_needle = new Matrix();
        float dx = (canvas.getWidth() / 2 - needle.getWidth() / 2);
        float dy = (canvas.getHeight() / 3 - needle.getHeight() / 2) + 18;

        matrix_needle.setTranslate(dx, dy);
        // Pivot for the needle rotation in canvas coordinates; in landscape it sits 60 px lower.
        float deviationPx = canvas.getWidth()/2 - 5;
        int offset = 0;
        if (canvasWidth > canvasHeight) {
            offset = 60;
        }
        float deviationPy = canvas.getHeight()/2 + offset;

        // The rotation is post-applied, so it happens after the translate and turns the already
        // placed needle around the canvas pivot.
        matrix_needle.postRotate(angle_of_deviation, deviationPx, deviationPy  );
        canvas.drawBitmap(needle, matrix_needle, null);
    }

    /**
     * releases the references to the dial and needle bitmaps
     */
    public void releaseImageResources() {
        if (speedo_meter != null) {
            speedo_meter = null;
        }
        if (needle != null) {
            needle = null;
        }
    }

    /**
     * This method is used to animate the speedometer needle pointer according to the speed by
     * rotating needle.
     *
     * @param speed current received speed.
     * @param duration time taken by Speedometer needle pointer to move from current value to another.
     * @param startDelay delay before the animation starts
     * @return the started animator, or null if the needle is already at the target angle
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setSpeed(float speed, long duration, long startDelay) {
        if (speed < 0)
            throw new IllegalArgumentException("Negative value specified as a speed.");

        // Speeds above maxSpeed (100) are clamped, not rejected.
        if (speed > maxSpeed)
            speed = maxSpeed;

        // Starts from the current shared angle, so a new call continues from wherever the needle
        // is, including part-way through an earlier animation.
        final float start_deviation = angle_of_deviation;
        final float end_deviation = calculateAngleOfDeviation(speed);

        // Callers must handle null: no animator is created when the target equals the current
        // angle.
        if (start_deviation == end_deviation) return null;

        // Linear interpolation between the two angles in double precision; the easing comes from
        // the interpolator set below.
        ValueAnimator objectAnimator = ValueAnimator.ofObject(
                new TypeEvaluator<Double>() {
                    @Override
                    public Double evaluate(float fraction, Double startValue, Double endValue) {
                        return startValue + fraction * (endValue - startValue);
                    }
                },
                (double) start_deviation,
                (double) end_deviation
        );

        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(startDelay);

        // Each frame writes the shared static angle and redraws the last constructed view.
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Double mAnimatedValue = (Double) valueAnimator.getAnimatedValue();
                if (mAnimatedValue != null) {
                    angle_of_deviation = mAnimatedValue.floatValue();
                    speedometerView.invalidate();
                }
            }
        });
        objectAnimator.start();

        return objectAnimator;
    }

    /**
     * this method is used to get the angle of deviation using equation of line algorithm.
     *
     * @param curSpeed speed to show on the dial
     * @return needle angle for the given speed
     */
    public float calculateAngleOfDeviation(float curSpeed) {
        // Piecewise-linear map: each speed range starts at its OFFSET and adds (speed − notch
        // start) / factor degrees. Expects 0..maxSpeed, the range setSpeed enforces. Examples: 5 →
        // 301.80127 + 3 / 0.115 ≈ 327.89 (equal to OFFSET10); 100 → 448.28 + 50 / 1.65 ≈ 478.58.
        float dev = 0, offSet = OFFSET_75;

        if (curSpeed == 0) return minAngle;
        else if (curSpeed <= NOTCH_75 && curSpeed > 0) {
            dev = (curSpeed) / FACTOR_75;

        } else if (curSpeed > NOTCH_75 && curSpeed <= NOTCH2) {
            offSet = OFFSET2;
            dev = ((curSpeed - NOTCH_75) / FACTOR2);

        } else if (curSpeed > NOTCH2 && curSpeed <= NOTCH5) {
            offSet = OFFSET5;
            dev = ((curSpeed - NOTCH2) / FACTOR5);

        } else if (curSpeed > NOTCH5 && curSpeed <= NOTCH10) {
            offSet = OFFSET10;
            dev = ((curSpeed - NOTCH5) / FACTOR10);

        } else if (curSpeed > NOTCH10 && curSpeed <= NOTCH17_5) {
            offSet = OFFSET17_5;
            dev = ((curSpeed - NOTCH10) / FACTOR17_5);

        } else if (curSpeed > NOTCH17_5 && curSpeed <= NOTCH30) {
            offSet = OFFSET30;
            dev = ((curSpeed - NOTCH17_5) / FACTOR30);

        } else if (curSpeed > NOTCH30 && curSpeed <= NOTCH50) {
            offSet = OFFSET50;
            dev = ((curSpeed - NOTCH30) / FACTOR50);

        } else {
            offSet = OFFSET100;
            dev = ((curSpeed - NOTCH50) / FACTOR100);
        }

        return offSet + dev;
    }





}

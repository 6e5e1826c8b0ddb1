/*
 * Holds one image-quality assessment: a face box and an int array indexed by QualityMeasure code.
 * The constructor and the getters copy the rect and the array, so the instance cannot be changed
 * through references passed in or handed out. getMeasure reads the slot at the measure's code; for
 * example, HeadPoseYaw reads index 23.
 */
package com.drateria.sdk.vface;

import android.graphics.Rect;

import java.util.Arrays;

public class VFaceQuality {
    /**
     * Codes run from 0 to 27 with no gaps, so each code is also the index of its slot in measures.
     */
    public enum QualityMeasure {
        UnifiedQualityScore(0),
        BackgroundUniformity(1),
        IlluminationUniformity(2),
        LuminanceMean(3),
        LuminanceVariance(4),
        UnderExposurePrevention(5),
        OverExposurePrevention(6),
        DynamicRange(7),
        Sharpness(8),
        CompressionArtifacts(9),
        NaturalColour(10),
        SingleFacePresent(11),
        EyesOpen(12),
        MouthClosed(13),
        EyesVisible(14),
        MouthOcclusionPrevention(15),
        FaceOcclusionPrevention(16),
        InterEyeDistance(17),
        HeadSize(18),
        LeftwardCropOfTheFaceImage(19),
        RightwardCropOfTheFaceImage(20),
        DownwardCropOfTheFaceImage(21),
        UpwardCropOfTheFaceImage(22),
        HeadPoseYaw(23),
        HeadPosePitch(24),
        HeadPoseRoll(25),
        ExpressionNeutrality(26),
        NoHeadCoverings(27)
        ;
        private int code;

        QualityMeasure(int code) {
            this.code = code;
        }

        public static QualityMeasure resolve(int code) {
            for (QualityMeasure m : values()) {
                if (m.code == code) {
                    return m;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public final static int UNSUPPORTED = -1;

    private final Rect face_box;
    private final int[] measures;

    /**
     * The default instance has an empty Rect and 28 zeroed measures.
     */
    public VFaceQuality() {
        // one slot per QualityMeasure
        this(new Rect(), new int[28] );
    }

    public VFaceQuality(Rect face_box, int[] measures) {
        this.face_box=new Rect(face_box);
        this.measures=measures.clone();
    }

    public int[] getAllMeasures() {
        return measures.clone();
    }

    public Rect getFaceBox() {
        return new Rect(face_box);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when measures is too short for the code. For example,
     * with an array of length 10, Sharpness (8) works but NaturalColour (10) fails.
     */
    public int getMeasure(QualityMeasure measure) {
        return measures[measure.getCode()];
    }

    @Override
    public String toString() {
        return "VFaceQuality{" +
                "face box=" + face_box +
                ", measures=" + Arrays.toString(measures) +
                '}';
    }
}

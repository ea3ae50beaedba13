/*
 * Shared constants for the OCR engine: native CPU power modes, handler message codes, model file
 * names and asset paths, predictor modes, model type selectors, and the activation codes that
 * Predictor reports.
 */
package com.lorrevan.ocr;

public class OcrConstants {
    public static final int OCR_POWER_HIGH = 0;
    public static final int OCR_POWER_LOW = 1;
    public static final int OCR_POWER_FULL = 2;
    /**
     * Predictor always configures the native side with this power mode.
     */
    public static final int OCR_POWER_NO_BIND = 3;
    public static final int OCR_POWER_RAND_HIGH = 4;
    public static final int OCR_POWER_RAND_LOW = 5;

    // Handler Message Payload
    public static final int REQUEST_WARMUP_MODEL = 0;
    public static final int REQUEST_DEBUG = 1;
    /**
     * Posted with arg1 set to 0 for a success tone and -1 for an error tone.
     */
    public static final int RESPONSE_RING_TONE = 2;

    // Model transform parameters
    public static final int OCR_INFER_ITER_NUM = 1;
    public static final int OCR_CPU_THREAD_NUM = 4;
    public static final String OCR_MODEL_PATH = "models";
    public static final String OCR_DICTIONARY_PATH = "labels/dictionary_all.txt";
    public static final String OCR_DICTIONARY_ENG_PATH = "labels/en_dict_1.txt";
    public static final float OCR_SCORE_THRESHOLD = 0.8f;
    public static final String OCR_AUG_MODEL = "ocr_aug";
    public static final String OCR_DIS_MODEL = "ocr_dis";
    public static final String OCR_DIS_ENG_MODEL = "eng_num";
    public static final String OCR_DIR_MODEL = "ocr_dir";
    /**
     * These three names select the detection, recognition and direction models under the copied
     * models directory. The English path swaps only the recognition model for eng_num.
     */
    public static final String OCR_AUG_MODEL_3 = "v2_det";
    public static final String OCR_DIS_MODEL_3 = "v2_rec";
    public static final String OCR_DIR_MODEL_3 = "v2_cls";

    // ocr predictor mode
    public static final int PREDICTOR_MODE_OFFLINE = 0;
    public static final int PREDICTOR_MODE_ONLINE = 1;

    // ocr model type
    public static final int MODEL_TYPE_ID = 1;
    public static final int MODEL_TYPE_EN = 2;
    /**
     * This is Predictor's default modelType.
     */
    public static final int MODEL_TYPE_CH_EN_3 = 3;
    public static final int MODEL_TYPE_CH_EN_3_PLATE = 4;
    public static final int MODEL_TYPE_CH_EN_3_PHONE_NUMBER = 5;
    public static final int MODEL_TYPE_CH_EN_3_NUMBER_NAME = 6;
    public static final int MODEL_TYPE_EN_VIN = 7;
    public static final int MODEL_TYPE_DIGIT = 8;
    public static final int MODEL_TYPE_PRODUCT_NUMBER = 9;
    public static final int MODEL_TYPE_SHEET = 10;

    //authz code
    public static final int ACTIVE_SUCCESS = 0;
    /**
     * getAuthState reduces any failed check to this value, and Predictor.initModel sets the two
     * load-failure codes.
     */
    public static final int ACTIVE_NOT_AUTH = -1;
    public static final int ACTIVE_MODEL_LOAD_FAIL = -2;
    public static final int ACTIVE_LABLE_LOAD_FAIL = -3;
}

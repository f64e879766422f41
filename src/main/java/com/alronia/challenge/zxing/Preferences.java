package com.alronia.challenge.zxing;

/**
 * Settings are fixed return values, not stored preferences, so nothing can change them at runtime;
 * edit the method bodies to change them.
 */
public class Preferences {

    // Hard coded settings:

    // To turn off the use of auto focus, set to false
    public static boolean useAutoFocus() {
        return true;
    }

    // To turn on continuous autofocus mode set to false
    public static boolean keyDisableContinousFocus() {
        // This flag is read separately from useAutoFocus, which also returns true.
        return true;
    }

    // To turn off inverted scanning set to false
    public static boolean keyInvertScan() {
        return false;
    }

    // To turn on Barcode Scene Mode set to false
    public static boolean keyDisableBarcodeSceneMode() {
        return true;
    }

    // To turn on metering set to false
    public static boolean keyDisableMetering() {
        return true;
    }

    // To turn on exposure utilities set to false
    public static boolean keyDisableExposure() {
        return true;
    }

    // To set the light mode of the flash, set to ON, OFF, or AUTO
    public static FrontLightMode getFrontLightMode()
    {
        // The returned value must be one of the three FrontLightMode constants declared below.
        return FrontLightMode.AUTO;
    }

    // To enable 1D product decoding, set to true
    public static boolean KEY_DECODE_1D_PRODUCT() { return true; }
    // To enable 1D industrial decoding, set to true
    public static boolean KEY_DECODE_1D_INDUSTRIAL() { return true; }
    // To enable QR code decoding, set to true
    public static boolean KEY_DECODE_QR() { return true; }
    // To enable DataMatrix code decoding, set to true
    public static boolean KEY_DECODE_DATA_MATRIX() { return true; }
    // To enable Aztec code decoding, set to true
    public static boolean KEY_DECODE_AZTEC() { return false; }
    // To enable PDF417 code decoding, set to true
    public static boolean KEY_DECODE_PDF417() { return false; }

    // To disable auto-orientation set to true
    public static boolean KEY_DISABLE_AUTO_ORIENTATION() { return true; }

    // enum constants for our flash modes
    public enum FrontLightMode {
        ON, AUTO, OFF;
    }
}

/*
 * Replaces one of Typeface's static font fields, named by the caller, with a font loaded from the
 * app's assets, so code that later reads that field gets the new font.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {

    private static final String TAG = "ccbw.FontsOverride";

    public static void setDefaultFont(Context context,
                                      String staticTypefaceFieldName, String fontAssetName) {

        Log.d(TAG, "setDefaultFont(), fontAssetName: " + fontAssetName);
        final Typeface regular = Typeface.createFromAsset(context.getAssets(),
                fontAssetName);

        if (regular != null)
            Log.d(TAG, "setDefaultFont(), regular: " + regular.toString());

        replaceFont(staticTypefaceFieldName, regular);

    }

    protected static void replaceFont(String staticTypefaceFieldName,
                                      final Typeface newTypeface) {


        Log.d(TAG, "replaceFont(), staticTypefaceFieldName: " + staticTypefaceFieldName);


        try {
            final Field staticField = Typeface.class
                    .getDeclaredField(staticTypefaceFieldName);


            // setAccessible lets the write reach a field that is not public, and the null target
            // works because the field is static; an unknown field name is only printed, leaving
            // fonts unchanged.
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.d(TAG, "replaceFont() - exception: " + e.getMessage());
        }
    }

}

/*
 * Loads device and GPU matching rules from a JSON asset and reports whether the running device
 * matches them. loadFromFile reads the whole asset, stores "deviceMap" as lower-cased manufacturer
 * keys with lower-cased model substrings, and turns each "gpuRules" entry into a regex paired with
 * a minimum API level. isSystemMatch checks the GPU rules first and the device map second, and
 * returns true on the first hit. An unreadable or malformed file is logged rather than thrown, and
 * the instance keeps whatever rules were parsed before the failure.
 */
package com.beltatia.graphics;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FilterData
{
    private static final String TAG = FilterData.class.getSimpleName();

    public boolean isSystemMatch()
    {
        for (final GPURule rule : _gpuRules)
        {
            // A rule whose minimum API level is above the device's is skipped; for example, a rule
            // with level 26 is ignored on API 24.
            if (SystemInfo.apiLevel() < rule.apiLevel)
                continue;

            // find() accepts a match anywhere in the GPU name, so an unanchored pattern works as a
            // substring test. The pattern is compiled again on every call.
            if (Pattern.compile(rule.deviceFamilyRegex).matcher(SystemInfo.graphicsDeviceName()).find())
            {
                return true;
            }
        }
        // Lower-casing with Locale.ROOT matches the keys stored by loadFromFile. A manufacturer
        // that is not in the map gives null, and the model check is skipped.
        List<String> deviceList = _deviceMap.get(SystemInfo.deviceManufacturer().toLowerCase(Locale.ROOT));
        if (deviceList != null)
        {
            final String currentDeviceModel = SystemInfo.deviceModel().toLowerCase(Locale.ROOT);

            for (final String deviceModel : deviceList)
            {
                // Each stored entry only needs to be a substring of the model; for example,
                // "sm-g9" matches "sm-g950f".
                if (currentDeviceModel.contains(deviceModel))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static FilterData loadFromFile(Context context, String filePath)
    {
        FilterData result = new FilterData();

        try
        {
            // Parse the asset file that contains the device and GPU matching rules.
            InputStream is = context.getAssets().open(filePath);

            // Reads in 1024-byte chunks until read returns -1, so assets of any size are collected
            // in full.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = is.read(buffer);
            while (len != -1)
            {
                bos.write(buffer, 0, len);
                len = is.read(buffer);
            }
            is.close();
            // Decodes the bytes with the platform's default charset.
            String inputFileContents = bos.toString();

            JSONObject json = new JSONObject(inputFileContents);

            final JSONObject deviceMapObject = json.optJSONObject("deviceMap");
            if (deviceMapObject != null)
            {
                for (final Iterator<String> keysIter = deviceMapObject.keys(); keysIter.hasNext(); )
                {
                    String key = keysIter.next();
                    JSONArray values = deviceMapObject.optJSONArray(key);
                    // A key whose value is not an array, or is an empty array, is dropped, so a
                    // manufacturer never maps to an empty list.
                    if (values == null || values.length() == 0)
                    {
                        continue;
                    }

                    List<String> list = new ArrayList<>();
                    // Keys that differ only in case share one entry, and whichever comes later
                    // replaces the earlier list.
                    result._deviceMap.put(key.toLowerCase(Locale.ROOT), list);

                    for (int i = 0, count = values.length(); i < count; ++i)
                    {
                        list.add(values.getString(i).toLowerCase(Locale.ROOT));
                    }
                }
            }

            final JSONObject gpuRulesObject = json.optJSONObject("gpuRules");
            if (gpuRulesObject != null)
            {
                for (final Iterator<String> keysIter = gpuRulesObject.keys(); keysIter.hasNext(); )
                {
                    String key = keysIter.next();
                    // getInt throws JSONException on a non-numeric value; that ends parsing and
                    // keeps only the rules added so far.
                    int value = gpuRulesObject.getInt(key);

                    result._gpuRules.add(result.new GPURule(key, value));
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, String.format("Unable to open asset for reading: %s", filePath));
        }
        catch (JSONException ex)
        {
           Log.e(TAG, String.format("Failed to parse %s: %s", filePath, ex.getMessage()));
        }

        return result;
    }

    private FilterData()
    {
        _gpuRules = new ArrayList<>();
        _deviceMap = new HashMap<>();
    }

    /**
     * Non-static inner class, so instances are created through an outer instance, as in result.new
     * GPURule.
     */
    class GPURule
    {
        public GPURule(String in_deviceFamilyRegex, int in_apiLevel)
        {
            deviceFamilyRegex = in_deviceFamilyRegex;
            apiLevel = in_apiLevel;
        }
        String deviceFamilyRegex;
        int apiLevel;
    }

    private List<GPURule> _gpuRules;
    private HashMap<String, List<String>> _deviceMap;
}

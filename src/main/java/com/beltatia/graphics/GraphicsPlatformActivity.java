/*
 * Picks Unity's graphics API at launch from device rules. onCreate initializes SystemInfo and
 * loads both rule files before super.onCreate runs, because updateUnityCommandLineArguments reads
 * both filter fields. That override keeps any force flag already on the line. Otherwise it adds
 * -force-vulkan when the device matches the Vulkan rules and not the exceptions, and -force-gles30
 * in every other case.
 */
package com.beltatia.graphics;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.support.Main;
import com.eldatec.libs.billing.unity.BillingActivity;

public class GraphicsPlatformActivity extends BillingActivity
{
    private final static String TAG = GraphicsPlatformActivity.class.getSimpleName();

    private FilterData _vkFilterData = null;
    private FilterData _exFilterData = null;

    private static final String UNITY_FORCE_VULKAN = "-force-vulkan";
    private static final String UNITY_FORCE_GLES = "-force-gles30";

    private String appendCommandLineArgument(String cmdLine, String newArg)
    {
        // An empty argument leaves the line unchanged, and an empty line yields the argument alone
        // with no leading space; for example, "-a" plus "-force-gles30" gives "-a -force-gles30".
        if (TextUtils.isEmpty(newArg))
            return cmdLine;
        if (TextUtils.isEmpty(cmdLine))
            return newArg;

        return String.format("%s %s", cmdLine, newArg);
    }

    private static boolean cmdLineContainsFlags(String cmdLine)
    {
        if (TextUtils.isEmpty(cmdLine))
        {
            return false;
        }

        // Plain substring search, so either flag anywhere in the line counts, as in "-x
        // -force-vulkan".
        return cmdLine.indexOf(UNITY_FORCE_VULKAN) > -1 || cmdLine.indexOf(UNITY_FORCE_GLES) > -1;
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        Log.i(TAG, "updateUnityCommandLineArguments");

        Log.i(TAG, String.format("Device info: %s %s %s %d", SystemInfo.deviceManufacturer(), SystemInfo.deviceModel(), SystemInfo.graphicsDeviceName(), SystemInfo.apiLevel()));

        // The base class runs first, so a force flag it adds is kept and not overridden.
        cmdLine = super.updateUnityCommandLineArguments(cmdLine);

        if (cmdLineContainsFlags(cmdLine))
        {
            return cmdLine;
        }

        // The exceptions list vetoes Vulkan even when the Vulkan rules match.
        if (_vkFilterData.isSystemMatch() && !_exFilterData.isSystemMatch())
        {
            return appendCommandLineArgument(cmdLine, UNITY_FORCE_VULKAN);
        }

        // Also the result when a rule file failed to load, since a filter with no rules never
        // matches.
        return appendCommandLineArgument(cmdLine, UNITY_FORCE_GLES);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Main.Start(this);

        Log.i(TAG, "onCreate");

        SystemInfo.initialize();

        _vkFilterData = FilterData.loadFromFile(this, "vulkan_rules.json");
        _exFilterData = FilterData.loadFromFile(this, "exceptions.json");

        super.onCreate(savedInstanceState);
    }
}

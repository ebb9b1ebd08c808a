/*
 * Robolectric tests of the command line that GraphicsPlatformActivity leaves in its intent's
 * "unity" extra. Each case sets a manufacturer, model, GPU name, API level and incoming arguments.
 * launch fakes the Build fields, and fakes the GL renderer through ShadowGpu. It then creates the
 * activity and puts SDK_INT back, and commandLine reads the extra. The cases expect -force-vulkan
 * or -force-gles30 appended after any given arguments, and an explicit flag left alone. They also
 * expect a missing or unparseable filter asset to give a filter that matches nothing.
 */
package com.beltatia.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpu.class)
public class GraphicsPlatformActivityTest
{
    /**
     * StartExample also calls this to launch the activity with chosen device values.
     */
    static ActivityController<GraphicsPlatformActivity> launch(String manufacturer, String model, String gpu, int apiLevel, String cmdLine)
    {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // The renderer stays set after launch until the next launch overwrites it.
        ShadowGpu.renderer = gpu;
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a final static field, so it is changed by reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", apiLevel);
        try
        {
            Intent intent = new Intent().putExtra("unity", cmdLine);
            // Only create runs, so the activity is not started or resumed.
            return Robolectric.buildActivity(GraphicsPlatformActivity.class, intent).create();
        }
        finally
        {
            // This runs in finally, so later tests see the real level even if create throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static String commandLine(String manufacturer, String model, String gpu, int apiLevel, String cmdLine)
    {
        return launch(manufacturer, model, gpu, apiLevel, cmdLine).get().getIntent().getStringExtra("unity");
    }

    @Test
    public void launchesWithVulkanOnlyOnDevicesThatTheRulesMatch()
    {
        // A Pixel 7 with Mali-G710 at API 33 gets vulkan, while an unknown device keeps its "-a"
        // and gets gles30 appended.
        assertEquals("-force-vulkan", commandLine("Google", "Pixel 7", "Mali-G710", 33, null));
        assertEquals("-a -force-gles30", commandLine("Acme", "A1", "Acme GPU", 33, "-a"));
    }

    @Test
    public void gpuRulesNeedTheirApiLevelAndMatchPartOfTheName()
    {
        // The same GPU name gives vulkan at API 29 but gles30 at API 28.
        assertEquals("-force-vulkan", commandLine("Acme", "A1", "Qualcomm Adreno (TM) 650 v2", 29, null));
        assertEquals("-force-gles30", commandLine("Acme", "A1", "Qualcomm Adreno (TM) 650 v2", 28, null));
    }

    @Test
    public void devicesMatchByManufacturerInAnyCaseAndModelSubstring()
    {
        // "GOOGLE" with "Pixel 8 Pro" still matches, while "Google Inc" with "Pixel 8" does not.
        assertEquals("-force-vulkan", commandLine("GOOGLE", "Pixel 8 Pro", "", 34, null));
        assertEquals("-force-gles30", commandLine("Google Inc", "Pixel 8", "", 34, null));
    }

    @Test
    public void exceptionsAndExplicitFlagsWin()
    {
        assertEquals("-force-gles30", commandLine("samsung", "SM-G991B", "Mali-G78 MP14", 33, null));
        // A flag already present is kept, and nothing else is appended.
        assertEquals("-force-gles30", commandLine("Google", "Pixel 7", "Mali-G710", 33, "-force-gles30"));
        assertEquals("-x -force-vulkan", commandLine("Acme", "A1", "", 33, "-x -force-vulkan"));
    }

    @Test
    public void missingOrBrokenAssetGivesAnEmptyFilter()
    {
        launch("Acme", "A1", "Acme GPU", 33, null);
        // A missing file and an unparseable one both give a filter that matches nothing.
        assertFalse(FilterData.loadFromFile(RuntimeEnvironment.getApplication(), "missing.json").isSystemMatch());
        assertFalse(FilterData.loadFromFile(RuntimeEnvironment.getApplication(), "broken.json").isSystemMatch());
    }
}

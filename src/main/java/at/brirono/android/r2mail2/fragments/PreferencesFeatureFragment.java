/*
 * Builds the camera settings screen. On each resume it looks up the four camera preferences,
 * probes the device cameras for supported picture sizes, fills the two resolution lists with those
 * sizes, and enables or disables the lists. initCameraSettings stores its results in two fields
 * that initPreferences and the later change callbacks both read, so it must run before the lists
 * are filled. onPreferenceChange keeps the enabled states consistent when the system-app or
 * disable-front checkboxes flip, and shows the chosen resolution as each list's summary.
 */
package at.brirono.android.r2mail2.fragments;

import android.Manifest;
import android.hardware.Camera;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import at.brirono.android.r2mail2.PermissionHelper;
import at.brirono.android.r2mail2.R;

import java.util.List;

public class PreferencesFeatureFragment extends PreferencesFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Picture sizes of the front-facing camera as "WIDTHxHEIGHT" strings. It stays null when
     * camera permission is missing, no front camera exists, the camera reports no sizes, or
     * opening it fails, and null keeps the front resolution list disabled.
     */
    private CharSequence[] mCameraFrontResolutions;
    /**
     * Same as the front list, but for the camera opened by Camera.open(); null keeps the back
     * resolution list disabled.
     */
    private CharSequence[] mCameraBackResolutions;

    public PreferencesFeatureFragment()
    {
        mCameraFrontResolutions = null;
        mCameraBackResolutions = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void initPreferences()
    {
        CheckBoxPreference prefUseSystemApp = (CheckBoxPreference) findPreference("prefKeyCameraUseSystemApp");
        CheckBoxPreference prefDisableFront = (CheckBoxPreference) findPreference("prefKeyCameraDisableFrontCamera");
        ListPreference prefResolutionFront = (ListPreference) findPreference("prefKeyCameraResolutionFront");
        ListPreference prefResolutionBack = (ListPreference) findPreference("prefKeyCameraResolutionBack");

        if (prefUseSystemApp != null)
        {
            prefUseSystemApp.setOnPreferenceChangeListener(this);
        }

        if (prefDisableFront != null)
        {
            prefDisableFront.setOnPreferenceChangeListener(this);
        }

        // Runs before the lists are filled because it sets the two resolution fields read just
        // below.
        initCameraSettings();

        if (prefResolutionFront != null)
        {
            // The stored value is itself a "WIDTHxHEIGHT" string, so it serves directly as the
            // summary.
            prefResolutionFront.setSummary(prefResolutionFront.getValue());
            prefResolutionFront.setOnPreferenceChangeListener(this);
            if (mCameraFrontResolutions != null)
            {
                prefResolutionFront.setEntries(mCameraFrontResolutions);
                // Entries and values are the same strings, so the stored value is also the visible
                // label.
                prefResolutionFront.setEntryValues(mCameraFrontResolutions);
            }
            else
            {
                prefResolutionFront.setEnabled(false);
            }
            // Each of these checks can only disable the list. It stays enabled only when sizes
            // exist, the system camera app is off and the front camera is not disabled.
            if (prefUseSystemApp != null && prefUseSystemApp.isChecked())
            {
                prefResolutionFront.setEnabled(false);
            }
            if (prefDisableFront != null && prefDisableFront.isChecked())
            {
                prefResolutionFront.setEnabled(false);
            }
        }

        if (prefResolutionBack != null)
        {
            prefResolutionBack.setSummary(prefResolutionBack.getValue());
            prefResolutionBack.setOnPreferenceChangeListener(this);
            if (mCameraBackResolutions != null)
            {
                prefResolutionBack.setEntries(mCameraBackResolutions);
                prefResolutionBack.setEntryValues(mCameraBackResolutions);
            }
            else
            {
                prefResolutionBack.setEnabled(false);
            }
            // The back list has no disable-front check; only missing sizes or the system camera
            // app turn it off.
            if (prefUseSystemApp != null && prefUseSystemApp.isChecked())
            {
                prefResolutionBack.setEnabled(false);
            }
        }
    }

    @Override
    protected void applyPreferences()
    {
        // Nothing to do on pause.
    }

    private void initCameraSettings()
    {
        // Without an activity or camera permission both fields keep their current values, so on a
        // first resume the lists end up disabled.
        if (getActivity() == null)
        {
            return;
        }

        PermissionHelper permHelper = new PermissionHelper(getActivity());
        if (!permHelper.hasPermission(Manifest.permission.CAMERA))
        {
            return;
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        int numberOfCameraWithFacingFront = -1;

        // The index is overwritten on every match, so with several front-facing cameras the
        // highest index is used; -1 means none was found.
        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                numberOfCameraWithFacingFront = i;
            }
        }

        if (numberOfCameraWithFacingFront >= 0)
        {
            Camera front = null;
            try
            {
                front = Camera.open(numberOfCameraWithFacingFront);
                Camera.Parameters camParam = front.getParameters();
                List<?> sizes = camParam.getSupportedPictureSizes();
                if (sizes != null && !sizes.isEmpty())
                {
                    // Each Camera.Size becomes one entry, in the order the camera reports them;
                    // for example width 1920 and height 1080 give "1920x1080".
                    mCameraFrontResolutions = new CharSequence[sizes.size()];
                    for (int i = 0; i < sizes.size(); i++)
                    {
                        mCameraFrontResolutions[i] = (((Camera.Size) sizes.get(i)).width + "x" + ((Camera.Size) sizes.get(i)).height);
                    }
                }
            }
            catch (Exception e)
            {
                LOG.e("Error getting front camera: " + e.getMessage());
            }
            finally
            {
                // Releasing in finally frees the camera after probing, whether or not reading the
                // sizes failed.
                if (front != null)
                {
                    front.release();
                }
            }
        }

        Camera back = null;
        try
        {
            // Camera.open() without an id opens the first back-facing camera. Any exception while
            // opening it or reading its parameters is logged and leaves the back list unchanged.
            back = Camera.open();
            Camera.Parameters camParam = back.getParameters();
            List<?> sizes = camParam.getSupportedPictureSizes();
            if (sizes != null && !sizes.isEmpty())
            {
                mCameraBackResolutions = new CharSequence[sizes.size()];
                for (int i = 0; i < sizes.size(); i++)
                {
                    mCameraBackResolutions[i] = (((Camera.Size) sizes.get(i)).width + "x" + ((Camera.Size) sizes.get(i)).height);
                }
            }
        }
        catch (Exception e)
        {
            LOG.e("Error getting default camera: " + e.getMessage());
        }
        finally
        {
            if (back != null)
            {
                back.release();
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference == null || preference.getKey() == null)
        {
            return false;
        }
        // The listener runs before the new value is stored, so the checkbox that changed is read
        // from newValue while the other checkbox is read from its current state.
        switch (preference.getKey())
        {
            case "prefKeyCameraUseSystemApp":
                // Example: unchecking the system app (newValue false), with front sizes known and
                // the front camera not disabled, re-enables the front list.
                Preference frontPref = findPreference("prefKeyCameraResolutionFront");
                if (frontPref != null)
                    frontPref.setEnabled(!(Boolean) newValue && mCameraFrontResolutions != null && !isChecked("prefKeyCameraDisableFrontCamera"));

                Preference backPref = findPreference("prefKeyCameraResolutionBack");
                if (backPref != null)
                    backPref.setEnabled(!(Boolean) newValue && mCameraBackResolutions != null);

                return true;
            case "prefKeyCameraDisableFrontCamera":
                Preference frontCameraPref = findPreference("prefKeyCameraResolutionFront");
                if (frontCameraPref != null)
                    frontCameraPref.setEnabled(!(Boolean) newValue && mCameraFrontResolutions != null && !isChecked("prefKeyCameraUseSystemApp"));

                return true;
            case "prefKeyCameraResolutionBack":
            case "prefKeyCameraResolutionFront":
                // Returning true lets the list persist the new value, and the summary mirrors it
                // at once.
                if (newValue != null)
                    preference.setSummary((String) newValue);

                return true;
        }
        // Unknown keys return false, so their change is not saved.
        return false;
    }

    private boolean isChecked(String key)
    {
        // A missing preference counts as unchecked.
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
        return pref != null && pref.isChecked();
    }

    @Override
    protected int getResourceId()
    {
        return R.xml.preferences_feature;
    }

    @Override
    public int getTitleId()
    {
        return R.string.preferences_features;
    }
}

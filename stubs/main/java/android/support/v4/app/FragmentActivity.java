// Stand-in replacement for the unserved Android support library (support-v4) class that ACRA
// 4.9.2 calls: only the members its classes call, on top of the platform.
package android.support.v4.app;

/**
 * The base of ACRA's crash report dialog; ACRA reads it through its @ReportsCrashes defaults.
 */
public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}

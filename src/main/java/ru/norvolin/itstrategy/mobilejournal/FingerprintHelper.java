/*
 * Wraps the platform BiometricPrompt so that native code can request a biometric check and receive
 * the outcome through fingerprintReceived. The prompt is attached to ESchoolApp.m_instance and
 * runs its callbacks on that activity's main executor. Success reports true, while an error or the
 * Cancel button reports false. The CancellationSignal kept from the last start lets
 * stopListenFingerprint close a prompt that is still open.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public class FingerprintHelper
{
    private CancellationSignal cancellationSignal;

    /**
     * The constructor is package-private, so only code in this package can create an instance.
     */
    FingerprintHelper() {
    }

    public boolean startListenFingerprint()
    {
        // BiometricPrompt needs API 28; older devices get false and see no prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;

        // Any exception, such as an unset ESchoolApp.m_instance, makes the call return false
        // without showing a prompt.
        try {
            Activity activity = ESchoolApp.m_instance;
            Executor executor = activity.getMainExecutor();

            BiometricPrompt.AuthenticationCallback callback =
                    new BiometricPrompt.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            onSuccess();
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            onError();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Палец не распознан, но окно остаётся открытым для повтора:
                            // итог придёт в onAuthenticationSucceeded или onAuthenticationError.
                        }
                    };

            BiometricPrompt.Builder builder =
                    new BiometricPrompt.Builder(activity)
                            .setTitle("Fingerprint authentication")
                            .setSubtitle("Confirm fingerprint to continue")
                            .setNegativeButton("Отмена", executor,
                                (dialog, which) -> onError()
                            );

            // Each call replaces the previous signal, so stopListenFingerprint cancels only the
            // latest prompt.
            cancellationSignal = new CancellationSignal();

            BiometricPrompt prompt = builder.build();
            prompt.authenticate(cancellationSignal, executor, callback);

            // True only means the prompt was shown; the result arrives later through the
            // callbacks.
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public void stopListenFingerprint() {
        // Once the signal is cleared, further calls do nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public boolean isFingerprintAuthAvailable()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;

        ESchoolApp app = ESchoolApp.m_instance;
        // Unlike startListenFingerprint, nothing is caught here, so ESchoolApp.m_instance must
        // already be set.
        BiometricManager biometricManager = (BiometricManager) app.getSystemService(Context.BIOMETRIC_SERVICE);

        if (biometricManager == null) {
            return false;
        }
        // Проверяем, можно ли использовать биометрическую аутентификацию
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // API >= 30
        {
            // From API 30 only strong-class biometrics count as available; on older versions the
            // no-argument check is used.
            int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
            
            return biometricManager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        else
          return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void onSuccess()
    {
        try {
            // If no native implementation is bound, the UnsatisfiedLinkError is swallowed and the
            // result is not delivered.
            fingerprintReceived(true);
        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    private void onError()
    {
        try {
            fingerprintReceived(false);
        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Implemented in native code; this is the only channel through which results leave this class.
     */
    public static native void fingerprintReceived(boolean success);
}

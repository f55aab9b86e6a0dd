/*
 * Checks the device signing key, encrypted storage, the biometric prompt and the Play services
 * check at startup. b64url decodes the base64url public key, signatures and JWK coordinates, and
 * unsigned32 turns the key's BigInteger coordinates into the fixed 32-byte form a JWK uses, so
 * both can be compared with the platform's EC classes. AndroidKeyStoreProvider install and
 * uninstall decide whether a key store exists, which the key methods and SecureStorageHelper rely
 * on; clearing the cached sEncryptedPrefs by reflection makes the helper open its prefs again.
 * Biometric results are read as fingerprintReceived calls recorded by NativeCalls.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Jobs 13-15 and job 1's Play services check. */
public class SecurityTest extends AppTestBase
{
    /**
     * Rejects '=', '+' and '/' first, so padded or standard base64 fails the test even where the
     * decoder might accept it.
     */
    private static byte[] b64url(String s)
    {
        assertFalse(s, s.contains("=") || s.contains("+") || s.contains("/"));
        return Base64.getUrlDecoder().decode(s);
    }

    /**
     * toByteArray is big-endian two's complement, 33 bytes when the top bit is set (a leading zero
     * sign byte) or under 32 for small values; 33 bytes copy from index 1, while 31 bytes copy
     * whole into offset 1, leaving a zero in front.
     */
    private static byte[] unsigned32(BigInteger v)
    {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        System.arraycopy(b, Math.max(0, b.length - 32), out, Math.max(0, 32 - b.length), Math.min(32, b.length));
        return out;
    }

    @Test
    public void deviceKeySignsAndIsKeptAcrossLaunches() throws Exception
    {
        ESchoolApp app = launch(null);
        // The public key is an X.509 SubjectPublicKeyInfo in base64url.
        String publicKey = app.getDevicePublicKey();
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(b64url(publicKey)));
        // A 256-bit field means the P-256 curve.
        assertEquals(256, key.getParams().getCurve().getField().getFieldSize());

        // JOSE ES256: r then s, 32 bytes each, whatever their DER lengths; many signatures meet
        // the short and the 33-byte integers.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        for (int i = 0; i < 40; i++) {
            byte[] jose = b64url(app.signMessage("hello " + i));
            assertEquals(64, jose.length);
            verifier.initVerify(key);
            verifier.update(("hello " + i).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(jose));
        }

        JSONObject jwk = new JSONObject(app.getJWK());
        assertEquals("EC", jwk.getString("kty"));
        assertEquals("P-256", jwk.getString("crv"));
        // x and y must equal the public key's affine point as fixed 32-byte big-endian values.
        assertArrayEquals(unsigned32(key.getW().getAffineX()), b64url(jwk.getString("x")));
        assertArrayEquals(unsigned32(key.getW().getAffineY()), b64url(jwk.getString("y")));

        controller.pause().stop().destroy();
        // A new activity instance returns the same public key, so the key lives in the key store
        // and is not made per launch.
        assertEquals(publicKey, launch(null).getDevicePublicKey());
    }

    @Test
    public void withoutTheKeyStoreTheKeyCallsGiveEmpty() throws Exception
    {
        // With no key store provider all three key calls return the empty string instead of
        // throwing.
        AndroidKeyStoreProvider.uninstall();
        ESchoolApp app = launch(null);
        assertEquals("", app.getDevicePublicKey());
        assertEquals("", app.signMessage("hello"));
        assertEquals("", app.getJWK());
    }

    @Test
    public void secureStorageRoundTripsAndStoresNoPlainText()
    {
        Context c = RuntimeEnvironment.getApplication();
        // An unknown key gives the empty string and contains() gives false.
        assertEquals("", SecureStorageHelper.loadString(c, "pin"));
        assertFalse(SecureStorageHelper.contains(c, "pin"));

        SecureStorageHelper.saveString(c, "pin", "4711-secret");
        assertTrue(SecureStorageHelper.contains(c, "pin"));
        assertEquals("4711-secret", SecureStorageHelper.loadString(c, "pin"));
        // Neither the value nor the plain key name shows up in the stored prefs, so keys are
        // encrypted as well as values.
        String file = c.getSharedPreferences("eschool_secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("4711-secret") || file.contains("pin="));

        // Saving an empty string or null removes the entry rather than storing an empty value.
        SecureStorageHelper.saveString(c, "pin", "");
        assertFalse(SecureStorageHelper.contains(c, "pin"));
        SecureStorageHelper.saveString(c, "pin", "x");
        SecureStorageHelper.saveString(c, "pin", null);
        assertFalse(SecureStorageHelper.contains(c, "pin"));
        SecureStorageHelper.saveString(c, "pin", "x");
        SecureStorageHelper.removeString(c, "pin");
        assertEquals("", SecureStorageHelper.loadString(c, "pin"));
    }

    @Test
    public void secureStorageThatCannotOpenIsWipedAndMadeOnceMore() throws Exception
    {
        Context c = RuntimeEnvironment.getApplication();
        SecureStorageHelper.saveString(c, "token", "abc");

        // A new device key store: the store's keys are lost, so its files can't be read.
        set(SecureStorageHelper.class, "sEncryptedPrefs", null);
        // With the cache cleared just above and a fresh provider, the old files can't be
        // decrypted; the helper logs that it recovered, wipes the store and makes it again, so
        // "abc" is lost.
        AndroidKeyStoreProvider.install();
        assertEquals("", SecureStorageHelper.loadString(c, "token"));
        assertTrue(ShadowLog.getLogsForTag("SecureStorageHelper").stream().anyMatch(l -> l.msg.contains("recovered")));
        SecureStorageHelper.saveString(c, "token", "def");
        assertEquals("def", SecureStorageHelper.loadString(c, "token"));

        // No key store at all: both tries fail.
        set(SecureStorageHelper.class, "sEncryptedPrefs", null);
        // With no provider, the first open and the retry after the wipe both fail, and the helper
        // throws a RuntimeException naming encrypted prefs unavailable.
        AndroidKeyStoreProvider.uninstall();
        RuntimeException e = assertThrows(RuntimeException.class, () -> SecureStorageHelper.loadString(c, "token"));
        assertTrue(e.getMessage().contains("encrypted prefs unavailable"));
    }

    @Test
    public void fingerprintResultGoesToNativeAndListeningSurvivesAPause() throws Exception
    {
        ESchoolApp app = launch(null);
        assertTrue(app.fingerprintAvailable());

        // The prompt is shown from a posted task, so the looper is idled before the shadow can
        // answer it.
        assertTrue(app.startListenFingerprint());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("fingerprintReceived(true)"), NativeCalls.calls());

        NativeCalls.clear();
        // Clearing the shadow means any prompt found after resume must be a new one.
        ShadowBiometricPrompt.reset();
        controller.pause().resume(); // listening was on: it starts again
        BiometricPrompt again = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull(again);
        ShadowBiometricPrompt.failCurrentSessionOnce(); // not recognised: the prompt stays open
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), NativeCalls.calls());
        // A lockout error sends one false; clicking the negative button below sends the second.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        // The negative button's click listener is reached through BiometricPrompt's private fields
        // and invoked directly.
        Field f = BiometricPrompt.class.getDeclaredField("mNegativeButtonInfo");
        f.setAccessible(true);
        Object cancel = f.get(again);
        Field listener = cancel.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((DialogInterface.OnClickListener) listener.get(cancel)).onClick(null, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fingerprintReceived(false)", "fingerprintReceived(false)"),
                NativeCalls.calls());

        app.stopListenFingerprint();
        // stopListenFingerprint clears fingerPrintListening, so the next resume shows no prompt.
        assertFalse(app.fingerPrintListening);
        ShadowBiometricPrompt.reset();
        controller.pause().resume();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertFalse(app.fingerprintAvailable());
    }

    /** A device whose Play services are up to date. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesAvailable
    {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion)
        {
            // 0 is ConnectionResult.SUCCESS, so any version check passes.
            return 0;
        }
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void noPlayServicesDialogWhenTheyAreAvailable() throws Exception
    {
        ESchoolApp app = launch(null);
        // Play services reported as available, so startup shows no error dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotEquals("", app.getDevicePublicKey()); // onCreate ran on
    }
}

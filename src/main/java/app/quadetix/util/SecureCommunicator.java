// Encrypts a JSON body with AES-GCM under the key setting; returns {"iv","data"} JSON text.
package app.quadetix.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SecureCommunicator {
    private static final String DEFAULT_KEY = "27Ja1zOCM+/+YxHiMhEhaw==";

    public static String encryptForServer(String json) throws Exception {
        // The system property, when set, replaces the built-in default. Either value must decode
        // from Base64 to a 16, 24 or 32 byte AES key, or init throws.
        String keySetting = System.getProperty("quadetix.secure.key", DEFAULT_KEY);
        byte[] key = Base64.getDecoder().decode(keySetting);
        // A fresh random 12-byte IV is made on every call, since GCM must not reuse an IV under
        // the same key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended by doFinal, so data is 16 bytes longer than the UTF-8 input.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        JSONObject out = new JSONObject();
        // The IV is sent beside the ciphertext because decryption needs it.
        out.put("iv", Base64.getEncoder().encodeToString(iv));
        out.put("data", Base64.getEncoder().encodeToString(data));
        return out.toString();
    }
}

/*
 * Singleton that turns a Base64 token into text by AES-decrypting it with a fixed 16-byte key and
 * reading the result as UTF-8; Harness.token builds tokens the same way in reverse.
 */
package helper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密網頁傳來的登入token(Base64編碼的AES密文)
 */
public class AESHelper {

    //AES金鑰，16位元組
    private static final byte[] key = "CARDREADER_KEY16".getBytes(StandardCharsets.US_ASCII);
    private static final AESHelper instance = new AESHelper();

    private AESHelper() {
    }

    public static AESHelper getInstance() {
        return instance;
    }

    /**
     * 解密token
     *
     * @param token Base64編碼的密文
     * @return 明文
     * @throws GeneralSecurityException 金鑰不符或內容錯誤
     */
    public String decrypt(String token) throws GeneralSecurityException {
        // A new Cipher on each call lets the shared instance be used from several threads, since a
        // Cipher holds state; "AES" alone takes the provider's default mode and padding, so the
        // encrypting side must name the same transformation.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // is not a GeneralSecurityException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
    }
}

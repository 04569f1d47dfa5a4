/*
 * Encrypts the UTF-8 text of a JSON object with RSA under a given key, and builds an RSA public
 * key from X.509-encoded bytes so it can be passed to encrypt. Both methods catch their JCA
 * exceptions, print the stack trace and return null, so a caller must check the result for null
 * before using it.
 */
package app.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class RsaCipher {

    /**
     * The whole JSON text is encrypted in one doFinal call, so it must fit in a single RSA block.
     * With PKCS#1 v1.5 padding that is the key size in bytes minus 11: a 2048-bit key takes at
     * most 245 bytes. Longer text throws IllegalBlockSizeException, and the method returns null.
     */
    public static byte[] encrypt(final Key key, JSONObject data) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data.toString().getBytes("UTF-8"));
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Decode the input byte array (X.509 encoded) to an RSA public key
     */
    public Key decodePublicKey(byte[] input) {
        // The input array is cloned before the spec is built, so later writes to the caller's
        // array cannot change the decoded key.
        byte[] decoder = input.clone();
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoder);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

}

package kd.bos.openapi.form.util;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

import javax.crypto.KeyGenerator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The encryption certificate of a third-party app: the app's number, its algorithm (AES or SM4,
 * from apiencryption) and a 128-bit key, kept encrypted in the app's encryptcert field.
 */
public class CertUtil {

    private CertUtil() {
    }

    /**
     * The app's certificate, encrypted; an app without one gets it made now. Null for no app.
     */
    public static String createBosOpenCert(Long thirdAppId) throws NoSuchAlgorithmException {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(thirdAppId, "third_app");
        if (app == null) {
            return null;
        }
        String cert = app.getString("encryptcert");
        return cert == null || cert.isEmpty() ? store(app) : cert;
    }

    /**
     * Replaces the app's certificate with a new one; false when there is no such app.
     */
    public static boolean createNewBosOpenCert(Long thirdAppId) throws NoSuchAlgorithmException {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(thirdAppId, "third_app");
        if (app == null) {
            return false;
        }
        store(app);
        return true;
    }

    private static String store(DynamicObject app) throws NoSuchAlgorithmException {
        KeyGenerator keys = KeyGenerator.getInstance("AES");
        keys.init(128);
        String text = "app=" + app.getString("number")
                + "\nalgorithm=" + ("2".equals(app.getString("apiencryption")) ? "SM4" : "AES")
                + "\nkey=" + Base64.getEncoder().encodeToString(keys.generateKey().getEncoded())
                + "\ncreated=" + DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date()) + "\n";
        String cert = EncrypterFactory.getEncrypter().encode(text);
        app.set("encryptcert", cert);
        SaveServiceHelper.save(new DynamicObject[]{app});
        return cert;
    }
}

/*
 * Keeps an integer type and an activation code in a private SharedPreferences file, encrypts and
 * decrypts strings with AES-128-CBC, and offers MD5, message digest, Base64 and time-formatting
 * helpers. The constructor opens the preferences object that the four type and activation-code
 * accessors share. aesEncrypt and aesDecrypt wrap the private cipher methods, which derive both
 * key and IV from the password through getSecretKeySpec, getIvParameterSpec and encrypt.
 * fetchActiveCodeFromServer builds a GET request with createGetHttpConn, reads the body with
 * streamToString and takes the code from the JSON reply. Errors are mostly printed and turned into
 * fallback values rather than thrown.
 */
package com.lorrevan.authzlib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 授权模块核心功能类
 */
public class AuthzCore {

    private final  String TAG = "AppAuthzJAVA";
    /**
     * Assigned in the constructor; the accessors check it for null before reading or writing.
     */
    private SharedPreferences mSharedPreference = null;

    /**
     * sharedPreference缓存标识
     */
    private final String KEY_TYPE = "type";
    /**
     * Preference key for the string written by setActiveCode; getActiveCode reads it back with an
     * empty-string default.
     */
    private final  String KEY_ACTIVE_CODE = "active_code";

    public AuthzCore(Context context){
        Log.i(TAG, "version : 202204070");
        // The file name is the runtime class name, so an instance of a subclass uses a different
        // preferences file than a plain AuthzCore.
        mSharedPreference = context.getSharedPreferences(AuthzCore.this.getClass().getName(), Context.MODE_PRIVATE);
    }

    /**
     * aes 128加密方式，CBC模式，PKCS5PADDING填充
     * @param content 明文
     * @param password 密钥
     * @return 密文
     */
    private byte[] aes_128_cbc_pkcs5_encrypt(byte[] content, String password) throws NullPointerException{
        // Empty input is reported as a NullPointerException, which aesEncrypt catches, so the
        // caller gets null.
        if ((content.length == 0) || (content == null)){
            throw new NullPointerException("Invalid parameter - content");
        }
        if ((password.length() == 0) || (password == null)){
            throw new NullPointerException("Invalid parameter - password");
        }
        byte[] encryptedByte = null;
        try {
            // Key and IV come from the same password through the same SHA-1 derivation, so
            // decrypting needs only that password.
            SecretKeySpec secretKeySpec = getSecretKeySpec(password);
            IvParameterSpec ivParameterSpec = getIvParameterSpec(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            encryptedByte = cipher.doFinal(content);
        } catch (Exception e){
            e.printStackTrace();
        }

        return encryptedByte;
    }

    /**
     * aes 128解密方式，CBC模式，PKCS5PADDING填充
     * @param content 密文
     * @param password 密钥
     * @return 明文
     */
    private byte[] aes_128_cbc_pkcs5_decrypt(byte[] content, String password) throws NullPointerException{
        // aesDecrypt catches this exception, so an empty Base64 string also ends as a null result.
        if ((content.length == 0) || (content == null)){
            throw new NullPointerException("Invalid parameter - content");
        }
        if ((password.length() == 0) || (password == null)){
            throw new NullPointerException("Invalid parameter - password");
        }

        byte[] decryptedByte = null;

        try {
            SecretKeySpec secretKeySpec = getSecretKeySpec(password);
            IvParameterSpec ivParameterSpec = getIvParameterSpec(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            decryptedByte  =  cipher.doFinal(content);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Stays null when the cipher step throws, for example on bad padding from a wrong password
        // or corrupt bytes.
        return decryptedByte;
    }

    /**
     * 根据密钥生成规定长度(128)的加密模板
     */
    private SecretKeySpec getSecretKeySpec(String password) throws  Exception{
        int keyLength = 128;
        byte[] keyBytes = new byte[keyLength / Byte.SIZE];
        Arrays.fill(keyBytes, (byte)0x0);

        byte[] passwordBytes = password.getBytes("UTF-8");
        // SHA-1 gives 20 bytes and only the first 16 are copied, making a 128-bit AES key from
        // digest bytes 0 to 15.
        byte[] digestBytes = encrypt(passwordBytes, "SHA-1");
        // The smaller of the two lengths, so a digest shorter than 16 bytes would leave trailing
        // zero bytes in the key.
        int length = digestBytes.length < keyBytes.length ? digestBytes.length : keyBytes.length;

        System.arraycopy(digestBytes, 0, keyBytes, 0, length);

        SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
        return spec;
    }

    /**
     * 根据密钥生成规定长度(128)的加密偏移向量
     */
    private IvParameterSpec getIvParameterSpec(String password) throws  Exception{
        int keyLength = 128;
        byte[] keyBytes = new byte[keyLength / Byte.SIZE];
        Arrays.fill(keyBytes, (byte)0x0);

        byte[] passwordBytes = password.getBytes("UTF-8");
        // Identical derivation to getSecretKeySpec, so for a given password the IV holds the same
        // 16 bytes as the key.
        byte[] digestBytes = encrypt(passwordBytes, "SHA-1");
        int length = digestBytes.length < keyBytes.length ? digestBytes.length : keyBytes.length;

        System.arraycopy(digestBytes, 0, keyBytes, 0, length);

        IvParameterSpec iv = new IvParameterSpec(keyBytes);
        return iv;
    }

    /**
     * inputStream转化为String类型
     */
    private String streamToString(InputStream is) {
        try  {
            ByteArrayOutputStream  baos = new  ByteArrayOutputStream();
            /* 将流写入到字节数组 */
            byte [] buffer =  new  byte [ 1024 ];
            int len =  0 ;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while  ((len=is.read(buffer))!=-1) {
                baos.write(buffer, 0 , len);
            }
            baos.close();
            is.close();
            byte [] byteArray = baos.toByteArray();
            // Bytes are decoded with the platform default charset.
            return  new  String(byteArray);
        } catch  (Exception e) {
            Log.e("LibSSDroid",e.toString());
            // On any read error the message is logged and null is returned, which the fetch treats
            // as an empty response.
            return   null ;
        }
    }

    /**
     * get请求
     */
    private HttpURLConnection createGetHttpConn(String url, HashMap<String, String> headers, HashMap<String, String> hashMapBody) {
        //headers放入请求头
        //body请求参数拼接到url
        StringBuffer stringBuffer = new  StringBuffer();
        if (null!=hashMapBody){
            for (Map.Entry<String, String> entry : hashMapBody.entrySet()) {
                // Example: a map with a=1 and b=2 builds "a=1&b=2&"; pairs are appended as given,
                // in HashMap order.
                stringBuffer.append(entry.getKey()+ "=" +entry.getValue()+ "&");
            }
            // Only when something was appended is the trailing '&' dropped and the query joined
            // with '?'; a null or empty map leaves the URL unchanged.
            if (!stringBuffer.toString().trim().equals("")){
                stringBuffer.deleteCharAt(stringBuffer.length() -1 );
                StringBuffer stringBufferUrl = new  StringBuffer();
                stringBufferUrl.append(url).append( "?" ).append(stringBuffer);
                url = stringBufferUrl.toString();
            }
        }
        HttpURLConnection conn = null ;
        try  {
            URL newUrl = new  URL(url);
            // Only opens the connection object; the caller starts the request.
            conn = (HttpURLConnection) newUrl.openConnection();
            if  (headers!= null ) {
                for  (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            //设置连接超时
            conn.setConnectTimeout(60000);
            //设置读取超时
            conn.setReadTimeout(60000);
        } catch  (Exception e) {
            e.printStackTrace();
        }
        // Null if URL parsing or opening failed; in fetchActiveCodeFromServer the later connect
        // call then throws and its outer catch returns an empty code.
        return  conn;
    }

    /**
     * 获取请求时间 string类型
     */
    private String getRequestTime(){
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone with unpadded fields; Calendar.MONTH is zero-based, hence the
        // +1, so month index 0 prints as 1.
        return String.format("%d-%d-%dT%d:%d:%dZ",
                cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1),
                cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * 设置类型
     * @param type 类型
     */
    public void setType( int type){
        if (mSharedPreference != null){
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putInt(KEY_TYPE, type);
            // commit writes synchronously and its success flag is ignored.
            editor.commit();
        }
    }

    /**
     * 获取类型
     * @return 类型，缺省为-1
     */
    public int getType(){
        int type = -1;
        if (mSharedPreference != null){
            type =  mSharedPreference.getInt(KEY_TYPE, type);
        }

        return type;
    }

    /**
     * 设置激活码
     * @param code 激活码
     */
    public void setActiveCode(String code){
        if (mSharedPreference != null){
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putString(KEY_ACTIVE_CODE, code);
            editor.commit();
        }
    }

    /**
     * 获取激活码
     * @return 激活码
     */
    public String getActiveCode(){
        String code = "";
        if (mSharedPreference != null){
            // Returns "" when no code has been stored or the preferences object is missing.
            code =  mSharedPreference.getString(KEY_ACTIVE_CODE, code);
        }
        return code;
    }

    /**
     * md5加密
     */
    public String generateMd5(String testStr){
        byte[] result = null;
        StringBuilder sb = new StringBuilder();

        try {
            // Hashes the platform-default-charset bytes of the string; a null string throws and is
            // caught below.
            result = encrypt(testStr.getBytes(), "MD5");
            for(int i = 0; i < result.length; i++){
                // Masking maps a signed byte to 0..255; values below 16 give one hex digit and get
                // a leading 0, so 0x0A becomes "0a" and MD5 yields 32 lowercase hex characters.
                int temp  = result[i] & 0xFF;
                String str = Integer.toHexString(temp);
                if(str.length() == 1){
                    sb.append("0");
                }
                sb.append(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure returns whatever hex was built so far, which is an empty string if hashing
        // failed.
        return sb.toString();
    }

    /**
     * aes 128CBC PKCS5PADDING 解密
     * @param cipherText 密文
     * @param password 密钥
     * @return  明文
     */
    public String aesDecrypt(String cipherText, String password) {
        String result = null;
        try {
            // Reverses aesEncrypt: Base64 text to cipher bytes, decryption with the same password,
            // then UTF-8 text; if decryption returns null, new String throws and null is returned.
            byte[] encryptedByte = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] contentByte = aes_128_cbc_pkcs5_decrypt(encryptedByte, password);
            result = new String(contentByte,"UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * aes 128CBC PKCS5PADDING 加密
     * @param content 明文
     * @param password 密钥
     */
    public String aesEncrypt(String content, String password){
        String cipherText = null;
        try {
            byte[] contentBytes = aes_128_cbc_pkcs5_encrypt(content.getBytes("UTF-8"), password);
            // DEFAULT flags wrap long output and end with a newline, unlike base64Encode, which
            // trims.
            cipherText = Base64.encodeToString(contentBytes, Base64.DEFAULT);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return cipherText;
    }

    /**
     * 时间转换
     * @param UTCTime utc时间
     * @param InputPattern  输入格式
     * @param OutputPattern 输出格式
     * @return local时间 string
     */
    public String  utc2LocalTime(String UTCTime, String InputPattern, String OutputPattern){

        SimpleDateFormat sdf = new SimpleDateFormat(InputPattern);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取

        Date gpsUTCDate = null;
        try {
            gpsUTCDate = sdf.parse(UTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // 如果转换失败，返回原来的时间
            return UTCTime;
        }

        SimpleDateFormat localFormater = new SimpleDateFormat(OutputPattern);
        localFormater.setTimeZone(TimeZone.getDefault());
        // Same instant shown in the device zone; with pattern HH:mm, input "08:00" becomes "16:00"
        // in a UTC+8 zone.
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }

    /**
     * Date获取当前时间
     */
    public String getCurLocalTime(String pattern){
        Date curDate =  new Date();
        // Formats in the default zone; an invalid pattern makes the SimpleDateFormat constructor
        // throw IllegalArgumentException, which is not caught here.
        SimpleDateFormat formatter  =  new SimpleDateFormat(pattern);
        String  curLocalTime  =    formatter.format(curDate);

        return curLocalTime;
    }

    /**
     * 数据摘要
     * @param dataStr 待摘要数据
     * @param algorithm 摘要算法
     */
    public byte[] encrypt(byte[] dataStr, String algorithm)throws Exception{
        // One-shot hash of the whole array; the callers here pass "MD5" and "SHA-1", and an
        // unknown name throws NoSuchAlgorithmException to the caller.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(dataStr);

        return md.digest();
    }

    /**
     * Base64编码
     * @param dataStr 待编码数据
     */
    public String base64Encode(byte[] dataStr){
        // trim removes the trailing newline that DEFAULT encoding adds; line breaks inside long
        // output remain.
        return Base64.encodeToString(dataStr, Base64.DEFAULT).trim();
    }


    /**
     * 时间字符串转换为时间戳（毫秒）
     */
    public long getDateMillis(String date, String pattern){

        // Returns 0 when parsing fails; the text is read in the default time zone, whereas
        // utc2LocalTime parses as UTC.
        long millis = 0;
        SimpleDateFormat sdf  =  new SimpleDateFormat(pattern);
        Date dateTmp=null;
        try {
            dateTmp =  sdf.parse(date);
            millis = dateTmp.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return millis;
    }

    /**
     * 从服务器获取激活码
     * @param signature       签名
     * @param requestTime     请求服务器时间
     * @param deviceId        设备唯一id
     * @param imei            国际移动设备通用标识
     * @param packageName     应用包名
     * @param versionName     软件版本名称
     * @param versionCode     软件版本号
     * @return 激活码，失败时为空字符串
     */
    public String fetchActiveCodeFromServer(String signature,
                                          String requestTime,
                                          String deviceId,
                                          String imei,
                                          String packageName,
                                          String versionName,
                                          int versionCode){
        String active_code = "";
        HttpURLConnection httpConn = null;

        try {
            // Headers name the service and carry the caller's device id and signature unchanged;
            // no signature is computed here.
            HashMap<String, String> hashMapHead = new HashMap<>();
            hashMapHead.put("service-name", "appAuth");
            hashMapHead.put("service-version", "1.0");
            hashMapHead.put("device-id", deviceId);
            hashMapHead.put("signature", signature);

            // Every field goes into the URL query string; activationCode and meid are always sent
            // empty.
            HashMap<String, String> hashMapBody = new HashMap<>();
            hashMapBody.put("activationCode", "");
            hashMapBody.put("packageName", packageName);
            hashMapBody.put("versionName", versionName);
            hashMapBody.put("versionCode", String.valueOf(versionCode));
            hashMapBody.put("imei", imei);
            hashMapBody.put("meid", "");
            hashMapBody.put("requestTime", requestTime);

            String strUrl = "http://auth-server.example/mdm/services/app-api/app/auth/get/license";
            Log.d("test_authority", "hashMapHead:" + hashMapHead.toString() + ":hashMapBody:" + hashMapBody);
            httpConn = createGetHttpConn(strUrl, hashMapHead,  hashMapBody);
            // Starts the request; a null connection from createGetHttpConn throws here and is
            // caught below.
            httpConn.connect();

            int responseCode = httpConn.getResponseCode();
            // Any status other than 200 leaves the empty default.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpConn.getInputStream();
                String response = streamToString(inputStream);
                if (!TextUtils.isEmpty(response)){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Expects a reply such as {"status":1,"data":"..."}; a missing key throws
                        // and is caught locally, keeping the empty code.
                        int status = jsonObject.getInt("status");
                        String data = jsonObject.getString("data");
                        // Only status 1 with non-empty data is accepted as the code.
                        if (status == 1 && !TextUtils.isEmpty(data)){
                            active_code = data;
                        }
                    } catch (Exception e ){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // Disconnects on every path where a connection object was created, including failures.
            if (httpConn != null){
                httpConn.disconnect();
            }
        }

        return active_code;
    }
}

package socket;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import helper.AESHelper;
import helper.HealthCardReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.json.simple.JSONValue;

/**
 * HTTPS伺服器服務類別。提供讀卡資料交換，監聽埠8080
 *
 */
public class HTSSLServer implements Runnable {

    private final static int default_port = 8080;   //預設監聽PORT
    private boolean runState = false;    //目前執行狀態
    private static final Pattern REG_GET = Pattern.compile("^GET\\s+(?<path>.+)\\s+HTTP/1.\\d\\s*$", Pattern.CASE_INSENSITIVE);  //比對HTTP GET的regexp
    private static final Pattern REG_HEADER = Pattern.compile("^(?<header>.+?):(?<headerConetent>.*)$", Pattern.CASE_INSENSITIVE); //比對HTTP Header的regexp
    private static final String ALLOW_ORIGIN_LOCALHOST = "^\\s*?https?://localhost(?:\\:\\d+)?";   //允許來源為localhost，包含如http://localhost和http://localhost:8084
    private static final String ALLOW_ORIGIN = "^\\s*?https?://[^/:]*?\\.school\\.example(?:\\:\\d+)?";   //允許來源為指定網域
    private static final String readCommand = "/CardReader/read";  //允許讀卡的路由
    private static final Pattern setCSRFCommand = Pattern.compile("^/CardReader/token/(?<csrf>.*)$", Pattern.CASE_INSENSITIVE);   //允許login取得token的路由
    private static final byte[] localhost_ipv4 = {0x7f, 0x00, 0x00, 0x01};  //127.0.0.1
    private static final byte[] localhost_ipv6 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01}; //::1
    private static final DateTimeFormatter df = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss");   //格式化時間，顯示請求時間
    private final static String ksName = "keystore.jks";    //keystore名稱
    //keystore密碼
    private final static char ksPass[] = "KEYSTORE_PASSWORD".toCharArray();
    //金鑰密碼
    private final static char ctPass[] = "KEYSTORE_PASSWORD".toCharArray();
    //keystore格式
    private final static String keyStoreFormat = "JKS";
    //key格式
    private final static String keyFormat = "SunX509";
    //通訊協議
    private final static String SSLProtocol = "TLS";
    //內嵌keystore的Base64內容，每段前10個字元為填充，載入時會去除
    private final static String sig1 = "ofldfdssmmu3+7QAAAAIAAAADAAAAAgAEcm9vdAAAAYYBJ5N/AAVYLjUwOQAABYUwggWBMIIEaaADAgECAhA5ckQ6+SK3UdfTbBDdMTWVMA0GCSqGSIb3DQEBDAUAMHsxCzAJBgNVBAYTAkdCMRswGQYDVQQIDBJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcMB1NhbGZvcmQxGjAYBgNVBAoMEUNvbW9kbyBDQSBMaW1pdGVkMSEwHwYDVQQDDBhBQUEgQ2VydGlmaWNhdGUgU2VydmljZXMwHhcNMTkwMzEyMDAwMDAwWhcNMjgxMjMxMjM1OTU5WjCBiDELMAkGA1UEBhMCVVMxEzARBgNVBAgTCk5ldyBKZXJzZXkxFDASBgNVBAcTC0plcnNleSBDaXR5MR4wHAYDVQQKExVUaGUgVVNFUlRSVVNUIE5ldHdvcmsxLjAsBgNVBAMTJVVTRVJUcnVzdCBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCAEmUXNg7D2wiz0KxXDXbtzSfTTK1Qg2HiqiBNCS1kCdzOiZ/MPans9s/B3PHTsdZ7NygRK0faOca8Ohm0X6a9fZ2jY0K2dvKpOyuR+OJv0OwWIJAJPuLodMkYtJHUYmTbf6MG8YgYapAiPLz+E/CHFHv25B+O1ORRxhFnRghRy4YUVD+8M/5+bJz/Fp0YvVGONaanZshyZ9shZrHUm3gDwFA66Mzw3LyeTP6vBZY1H1dat//O+T23LLb2VN3I5xI6Ta5MirdcmrS3ID3KfyI0rn47aGYBROcBTkZTmzNg95S+UzeQc0PzMsNT79uq/nROacdrjGCT3sTHDN/hMq7MkztReJVni+49Vv4M0GkPGw/zJSZrM233bkf6c0Plfg6lZrEpfDKEY1WJxA3Bk1QwGROs0303p+tdOmw1XNtB1xLaqUkL39iAigmTYo61Zs8liM2EuLE/pDkP2QKe6xJMlXzzawWpXhaDzLhn4ugTncxbgtNMs+1b/97lc6wjOy0AvzVVdAlJ2ElYGn+SNuZRkg7zJn0cTRe8yexDJtC/QV9AqURE9JnnV4eeUB9XVKg+/XRjL7FQZQnmWEIuQxpMtPAlR1n6BB6T1CZGSlCBst6+eLf8ZxXhyVeEHg9j1uliutZfVS7qXMYoCAQlObgOK6nyTJccBz8NUvXt7y+CDwIDAQABo4HyMIHvMB8GA1UdIwQYMBaAFKARCiM+lvEH7OKvKe+CpX/QMKS0MB0GA1UdDgQWBBRTeb9aqitKz1SA4dibwJ3ysgNmyzAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zARBgNVHSAECjAIMAYGBFUdIAAwQwYDVR0fBDwwOjA4oDagNIYyaHR0cDovL2NybC5jb21vZG9jYS5jb20vQUFBQ2VydGlmaWNhdGVTZXJ2aWNlcy5jcmwwNAYIKwYBBQUHAQEEKDAmMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wDQYJKoZIhvcNAQEMBQADggEBABiHUdx0IT2ciuAntzPQLszs8ObLXhHeIm+bdY6ecv7k1v6qH5yWLe8DSn6u9I1vcjxDO8A/67jfXKqpxq7y/Njuo3tD9oY2fBTgzfT3P/7euLSK8JGW/v1DZH79zNIBoX19+BkZyUIrE79Yi7qkomYEdoiRTgyJFM6iTckys7roFBq8cfFb8EELmAAKIgMQ5Qyx+c2SNxntO/HkOrb5RRMmda+7qu8/e3c70sQCkT0ZANMXXDnbP3sYDUXNk4WWL13fWRZPP1G91UUYP+1KjugGYXQjFrUNUHMnREd/EF2JKmuFMRTE6KlqTIC8anjPuH+OdnKZDJ3+15EIFqGjX5UAAAACAAR1Y2ExAAABhgEndHkABVguNTA5AAAGFzCCBhMwggP7oAMCAQICEH1bUSa0droR23QWC7xTDacwDQYJKoZIhvcNAQEMBQAwgYgxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpOZXcgSmVyc2V5MRQwEgYDVQQHEwtKZXJzZXkgQ2l0eTEeMBwGA1UEChMVVGhlIFVTRVJUUlVTVCBOZXR3b3JrMS4wLAYDVQQDEyVVU0VSVHJ1c3QgUlNBIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTE4MTEwMjAwMDAwMFoXDTMwMTIzMTIzNTk1OVowgY8xCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGDAWBgNVBAoTD1NlY3RpZ28gTGltaXRlZDE3MDUGA1UEAxMuU2VjdGlnbyBSU0EgRG9tYWluIFZhbGlkYXRpb24gU2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANZzM9bXPCDQANIXRbjWPgeiP8dB7jIwybBs/fSfyxKYDy0/jU0BDIIPF39iLum4SHn7FoNOrdcyJZO3B7+5UD+pTMNAKuk5/9mByh8WMkHagCa5I3qHIB7j/yCaPJVEb4d1BpBAtDKTFgkQCCM+0t2HD29dURRqCmnFTwFyac/Tk0xtBKCjG4J+sZq57cWexTd4n5oINPtWLljECQ4GZFu8N9zxnyhoqFawkqNcn7uImAgbJB2rMIWur7AunnqdwcBCHOIC8OrgStLvkA60wUAW8G+FQkpk96QwoP6/LqMnWo6LWLitwxkXhGPtb1b9g8tgNMR0vuad2+Hk5coMXxUCAwEAAaOCAW4wggFqMB8GA1UdIwQYMBaAFFN5v1qqK0rPVIDh2JvAnfKyA2bLMB0GA1UdDgQWBBSNjF7EVK2K4Xfpm/mbBeG4AY1h4TAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB";

    private final static String sig2 = "jklsedffll/wIBADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwGwYDVR0gBBQwEjAGBgRVHSAAMAgGBmeBDAECATBQBgNVHR8ESTBHMEWgQ6BBhj9odHRwOi8vY3JsLnVzZXJ0cnVzdC5jb20vVVNFUlRydXN0UlNBQ2VydGlmaWNhdGlvbkF1dGhvcml0eS5jcmwwdgYIKwYBBQUHAQEEajBoMD8GCCsGAQUFBzAChjNodHRwOi8vY3J0LnVzZXJ0cnVzdC5jb20vVVNFUlRydXN0UlNBQWRkVHJ1c3RDQS5jcnQwJQYIKwYBBQUHMAGGGWh0dHA6Ly9vY3NwLnVzZXJ0cnVzdC5jb20wDQYJKoZIhvcNAQEMBQADggIBADK/Yb0OSMNPx7pHTficeBkB3BMdgG/8w3C0UpoxM5pXUvsxnmuk71SqiY1AF2j4ERB80sqx8VWGx+6zNpGG9jlRv0a/D6C6tPd+ScQqNhee5Gg5eq+UTlZvsns7vwqGvc3FdxwDuDixoh9fftuK3EZItmgKz7K1tOI05GepOGYJXtK4/J0oOhdAJ8JyTin9ITx8zxP7lizFMUT9E+3Vm6lpaHd87uH/pPk2OAhTOaKENJwZ874OrNUkN+sjqHjQ0+fvkkdkYjki78b3Eb4ihcZmRCQmjhAyjciTrgeegz4v2fn1Ro5jvsHmtNymzSGohgqV2S6FJhr9/LG2V0JtldEz9jkUBoJBOPWPWNyAW6TVfZV4/aeb//3FqGmrJuenpAWHW6m3uKMgC5epRYXds4vliTeOKQ38Bhf2OEAOQuQSBvt788YRaGLf45j0E9gVT4uxadkQYLxkKuoxt+S1ozoUmybjC3v9Ao62mcE4l1k29qh0ooa2XuvGZOrPoKP5bp66LRG2hpgIWC3JrCVk8l51tDjBrn9aRoPqUcq28ZkRNWulanvGALDn+L5ksq3IwvGs41HqpJPgecjhgUDJClvhEjzBYCrjl8CJQsqUz0aYEmm7mNDC0w1yS0du5ZPEMihjh0PksDI+CtNLvyObFClBK5oEH5Mt8cc5SDytWhJ/AAAAAQAJbG9jYWxob3N0AAABjfO4lMgAAAUBMIIE/TAOBgorBgEEASoCEQEBBQAEggTpUGAOmTnCHoiWp1/+UqshzYlR4vMClbB1kBQOjyiV1jEo7Km7wDNI5u4AEk/ZJWm/1IUPb+y169sTUDJmcIGawQa1skJmSIyZg2gCVylsaupjCiQMa8Tn7yYjNu19EyL935PG6k4CSx4oigjWkX/43z9ietdxN6NDbWlOjBw74hAUm6Cn4+JGk4JvTovuNNiAFPb6+JMobgdSudL0keZr2mEzvZ/DrOAsLl7++aLyQNqbAcOHfgllvMMw5f95/taLr5kCnhfGXwPHeVrgX0CyPtkJ753pHJKQyBR4VuvzL5+QUnSR1PhkI7YrmNm/udkyY49stn5pYkX2qRliCK4l4HhDTPrlo+fqhKS8dLd3bnTnaN0rsMxeOdaISEMRKc3APoK8uvTWsHD4kLaUhvgyC/OV9eTKVthYJeOCU0N4VZNDg3DisRpoRtqoOGUjS9RRcO4YGVrLytrUqtBhqzB/dVX1005awRvZkGS5bHGRKVpLCZlsW5uWRpAbxXxYUwBOx/KP/cpVTb7yalsEQrk1EK+i93Bkm8DHse5NxHcQ9ojRnBP7fKLkRWoD9R1D1MMEjkp6naajkAG/wZbfTa84OJg1jZyndunh8+8shf//jIUy3GEjcwKnL1sYWnc3W+pycv0bVK/B82EVOVbfoMiAUPR1cMUqwydx0ZFLqL5iOoUsZla4OaDJAYOH9BALE/0Xu3HP8KX3WMCoKmGLlfEkNCZC6PFe2HRwV2ViP0ITDi5kXyIKZjvG1e70Pp+n5PFiexqyPY6iDnPQyfn1/2YKhrR4nJ5Xr3lAkt3rgHDjHRaDMWZfgTtDg/Zq+24T23iEXVMhTYVE0wdK59LiyscHJs29sb4P2lwGxElZF7MTe89KpN3jdCcmw3dWCKctYkFktrSGGrE4KUuvn9geV3MrUevQGt0bubwjhecEdFfVt5s3C418dvPb9m7UydZt182Hg488Mnu2h+PYq7J+SSBEw5Mri1sdAX6fIlWrnB0CUoGEVUqqWJ/yl2YgMhOtCMRHFAEUlgylPBVMjEHS/OBdRsW4AixfAer3jqSvVcYj5pN/ek/7chlPFwZbVETzvZQrifAuocwrLEFGNypMeTyxM13d++kYSJdXdQAElcS8akvVnW9fr3YejilPb9UHyab8F6fYeYXNTBcAqRnMZ2mHszSCfiUdhRLsQA/EqV/QEQ2+R4Y4y1XPsiyA0IdFZAWejEQ3OiS9LrcCWvxbL9erIp1THPW46zMHSclFOcO8owRLaNOlLiKHstQCh+IxMk3e6C+VKWlJIKr9f0GkUTa5y9s9HE52OyPubdt2snCV9EkgCkdSrpb6z7SGVQPcHTQCe8wJ9ucMlvbgVmXWOCCRw44mc2mH8d/QfTaLcQiPAsjPr0PFWIr07lAy8fgWZ+HVUDE6/EG9w++KNszFE/Ha2Rf2D";

    private final static String sig3 = "adfinddsee/uFXF185QZXxz3aet4wOef8XZufK5lGFFhw4Y7RMI74Vyr0XlYB1gFX5oeHsd2AxMDIZYe4kBegirrpwKYZBCNOQ5rocwF880fI562gWeF93IoiqKIMe3k3B+P3ywnJqX9syVNb5mAjuTTG1e8seQSPNdESeXYXLrDkTZ/UE6x457Knked9nfsKlVW6q1wIje9IPiXj4b1QUnZAfTqnJcuHDOL/ErVy7HZ3aPC4ZouG875BJbBfAAAAAQAFWC41MDkAAAYxMIIGLTCCBRWgAwIBAgIRAOYvr3GZOww42d1ffmTAGq4wDQYJKoZIhvcNAQELBQAwgY8xCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGDAWBgNVBAoTD1NlY3RpZ28gTGltaXRlZDE3MDUGA1UEAxMuU2VjdGlnbyBSU0EgRG9tYWluIFZhbGlkYXRpb24gU2VjdXJlIFNlcnZlciBDQTAeFw0yNDAyMjkwMDAwMDBaFw0yNTAzMzAyMzU5NTlaMB0xGzAZBgNVBAMTEmxvY2FsYXBwLmtoLmVkdS50dzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIvxqojulBcqoehinD32x2eRuoGYwXZ4yDk+t0TStHRS3fN7s9/K3b2iyMbyQPokkXmK3p3ZqogVFE34Lsbu9gxGQyPUBoyWV42refRK8aGU3QRMqbvwXYNaVs1f/3VFZkxaU7SzvJfOcLNnae9EO44wjBtCoQ/aHxK10/i5DSucONiwwrLInDHT1mJed2KVD/kfftdILGx91Rf5b1DfLzA3hj9PLIpfRQyzsfTwkXFHXPJZi99NmiirbbH1caFMcI21uWdMLgaDgCQ3whMkIBmKKTHsE/X59iP+Yqz8IAjZ6SPndiKdyFIPVSG7hOO8aRk1Sx+xskv0CUI/6YqslfECAwEAAaOCAvMwggLvMB8GA1UdIwQYMBaAFI2MXsRUrYrhd+mb+ZsF4bgBjWHhMB0GA1UdDgQWBBR3PPDhCnxU0xDTkXZkdcrvlvLQWjAOBgNVHQ8BAf8EBAMCBaAwDAYDVR0TAQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwSQYDVR0gBEIwQDA0BgsrBgEEAbIxAQICBzAlMCMGCCsGAQUFBwIBFhdodHRwczovL3NlY3RpZ28uY29tL0NQUzAIBgZngQwBAgEwgYQGCCsGAQUFBwEBBHgwdjBPBggrBgEFBQcwAoZDaHR0cDovL2NydC5zZWN0aWdvLmNvbS9TZWN0aWdvUlNBRG9tYWluVmFsaWRhdGlvblNlY3VyZVNlcnZlckNBLmNydDAjBggrBgEFBQcwAYYXaHR0cDovL29jc3Auc2VjdGlnby5jb20wHQYDVR0RBBYwFIISbG9jYWxhcHAua2guZWR1LnR3MIIBfQYKKwYBBAHWeQIEAgSCAW0EggFpAWcAdQDPEVbu1S58r/OHW9lpLpvpGnFnSrAX7KwB0lt3zsw7CAAAAY3zraZAAAAEAwBGMEQCIFcaAJVntESitkv9FJxMxW3jSwGmSjgWEEurRcyHKF8hAiAR7H+ge/7WkBeBlYDXhLm3kAEQBE/gjD1M4eSkkyUzIwB1AKLjCuRF772tm3447Udnd1PXgluElNcrXhssxLlQpEfnAAABjfOtpsgAAAQDAEYwRAIgePurizWwHj0k+OQOJH8nnxXAJ35Bsql0GI6ZQdJ4U18CIGCrqVxJtfUxHpGfzvSu5qIyIhSFDbT1VFsJQCQIoMjCAHcATnWjJ1yaEMM4W2zU3z9S6x3w4I4bjWnAsfpksWKaOd8AAAGN862mxQAABAMASDBGAiEA2QFMKXZ6KgQW34z+KRwn8AjDrePzsrzIFj+TP9MICTwCIQD17JX3F50UL3B2Ucrvdqt+AtEXcEgrKWjmbayZ6sdjQzANBgkqhkiG9w0BAQsFAAOCAQEAZZ7AfNGPeAjhhu2NHqWo0bQ0U6Vs6CEl0fD+vN5kbLglSRywwCIamUuH00OSPi/62yWndaOtKAS2IkBn7fmK6d+KInVaSPGTZUvjDjA8fPN9MmCaWYGAkE2DXx+yEDeSXCwNutx6FQNgLgAdP1e1BrUeN3f0nq++4LBhwsMrmiPk+0UPYeBwZZeDilx4+hvusBBGlM+fRwBmJa8YekVWoXcY+8I7EF/GxDz5igDvi9jk7y6CMuhbGrSBRhb+v4K9414F7I9ScmMqFa5o26QlWfnNvjaq9DrNTpU62GmE5LT3ul6afLMa3e4dDBCOetxJdAp05/U1UbqZnDE4WuV6GFaBPLX8EWIEY0qNTs9pi2ZCM64x";

    private StyledDocument doc; //目前執行視窗的輸出文件
    private JButton jbtn;   //目前執行視窗的按鍵
    private HttpsServer server; //目前HTTPS服務

    @Override
    public void run() {
        windowOutput("HTTP服務啟動中...\r\n");
        //確認是否有讀卡機連結上電腦
        String readers = HealthCardReader.getReaderList();
        if (readers.length() == 0) {
            windowOutput("找不到讀卡機，讀卡程式未啟動！");
            stop();
            return;
        }
        windowOutput("找到如下讀卡機：\r\n"
                + HealthCardReader.getReaderList());
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreFormat);
            ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(
                    "/"
                    + Stream.of(
                    sig1, sig2, sig3
            ).map(x -> x.substring(10)).collect(Collectors.joining())
            )), ksPass
            );
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyFormat);
            kmf.init(ks, ctPass);
            SSLContext sc = SSLContext.getInstance(SSLProtocol);
            sc.init(kmf.getKeyManagers(), null, null);

            //如果URL連線數太多，加大下面數字
            Executor multi = Executors.newFixedThreadPool(10);

            //建立https服務
            server = HttpsServer.create(new InetSocketAddress(default_port), 5);
            server.setHttpsConfigurator(new HttpsConfigurator(sc) {
                @Override
                public void configure(HttpsParameters params) {
                    try {
                        // get the default SSL context
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());
                        // get the default parameters
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                        params.setSSLParameters(defaultSSLParameters);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("Failed to create HTTPS server");
                    }
                }
            });
            // 請求根路徑時的回應內容
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange he) throws IOException {
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "text/plain; charset=utf-8");
                    //卡機狀態
                    String response = "讀卡機程式已就緒，監聽埠：" + default_port;
                    //傳送資料
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    he.close();
                    //輸出
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            // 請求/CardReader/read時的回應內容，即讀卡
            server.createContext(readCommand, new HttpHandler() {
                @Override
                public void handle(HttpExchange he) throws IOException {
                    //輸出
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    //限制只有本地端IP才可推送
                    if (!isLocalIP(he.getRemoteAddress())) {
                        windowOutput("回傳資失敗，只允許本地端IP！\r\n");
                        return;
                    }
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "application/json; charset=utf-8;");
                    //讀取卡片資料，地址為
                    //https://localhost:8080/CardReader/read
                    Map<String, String> cardData = HealthCardReader.getData().get();
                    String response = JSONValue.toJSONString(cardData);
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    he.close();
                    //輸出
                    if (cardData.get("result").matches("^FAIL\\d:.*")) {
                        windowOutput(cardData.get("result") + "\r\n");
                    }
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            // 請求/CardReader/token/{token}時的回應內容，即設定CSRF
            server.createContext("/CardReader/token", new HttpHandler() {
                @Override
                public void handle(HttpExchange he) throws IOException {
                    //輸出
                    windowOutput("客戶端要求資料："
                            + LocalDateTime.now().format(df) + "\r\n");
                    String response = "";
                    //解析路徑中的CSRF token，解密後設定至讀卡元件
                    Matcher ma = setCSRFCommand.matcher(he.getRequestURI().getPath());
                    if (ma.find()) {
                        try {
                            //抓取目前CSRF值並進行解碼
                            if (ma.group("csrf").length() <= 0) {
                                throw new Exception();
                            }
                            String local_csrf = ma.group("csrf");
                            HealthCardReader.setCsrf(AESHelper.getInstance().decrypt(local_csrf));
                            response = "{\"result\":\"success\"}";
                            //輸出
                            windowOutput("登入token取得成功\r\n");
                        } catch (Exception e) {
                            response = "{\"result\":\"fail\"}";
                            //輸出
                            windowOutput("登入token錯誤\r\n");
                        }
                    }
                    //header資訊修改，允許跨來源存取
                    Headers headers = he.getResponseHeaders();
                    headers.add("Access-Control-Allow-Origin", getOrigin(he.getRequestHeaders()));
                    headers.add("Access-Control-Allow-Methods", "GET");
                    headers.add("Cache-Control", "no-cache");
                    headers.add("Content-Type", "application/json; charset=utf-8;");
                    //傳送資料
                    he.sendResponseHeaders(200, response.getBytes("UTF-8").length);
                    OutputStream os = he.getResponseBody();
                    os.write(response.getBytes("UTF-8"));
                    os.close();
                    he.close();
                    //輸出
                    windowOutput("資料回傳成功。\r\n");
                }
            });
            //執行伺服器
            server.setExecutor(multi);
            server.start();
            //更新執行狀態
            runState = true;
            windowOutput("服務正常監聽中：" + "https://localhost:" + default_port + "\r\n");
            jbtn.setText("停止讀卡程式");
        } catch (IOException ex) {
            windowOutput("已偵測到有另一程式在" + default_port + "埠執行！已停止服務，三秒後程式自動關閉。\r\n");
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
            try {
                Thread.sleep(3000);
                System.exit(0);
            } catch (InterruptedException ex1) {
                Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex1);
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnrecoverableKeyException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyManagementException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void stop() {
        runState = false;
        if (server != null) {
            server.stop(0);
        }
        windowOutput("已停止服務。\r\n");
    }

    public boolean getState() {
        return runState;
    }

    /**
     * 設定視窗輸出的信息
     *
     * @param doc 視窗輸出組件
     */
    public void setWindowOutput(StyledDocument doc) {
        this.doc = doc;
    }

    public void setJButton(JButton jbtn) {
        this.jbtn = jbtn;
    }

    /**
     * 強制輸出視窗訊息，訊息應盡量僅於重要訊息使用，否則訊息框會快速塞滿
     *
     * @param content 輸出內容
     */
    public void windowOutput(String content) {
        try {
            doc.insertString(doc.getLength(), content, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(HTSSLServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * 用來檢測IP是否為本地端IP
     *
     * @param inetSocketAddress 遠端位址
     * @return 是否為127.0.0.1或::1
     */
    private boolean isLocalIP(InetSocketAddress inetSocketAddress) {
        InetAddress inetAddress = inetSocketAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
            return Arrays.equals(localhost_ipv4, inetAddress.getAddress());
        } else if (inetAddress instanceof Inet6Address) {
            return Arrays.equals(localhost_ipv6, inetAddress.getAddress());
        } else {
            return false;
        }
    }

    /**
     * 取得檢查Origin允許來源
     *
     * @param headers 請求header
     * @return 允許的來源，不符合時回傳預設來源
     */
    public String getOrigin(Headers headers) {
        List<String> Origin = headers.get("Origin");
        if (Origin != null
                && (Origin.get(0).matches(ALLOW_ORIGIN)
                || Origin.get(0).matches(ALLOW_ORIGIN_LOCALHOST))) {
            return Origin.get(0);
        } else {
            return "http://localhost:8084";
        }
    }

    /**
     * 轉換Get的請求陣列為map
     *
     * @param query URL資訊
     * @return 參數名稱與值的對照
     */
    public Map<String, String> queryToMap(String query) {
        Map<String, String> result = new HashMap<>();
        for (String param : query.split("&")) {
            String pair[] = param.split("=");
            if (pair.length > 1) {
                result.put(pair[0], pair[1]);
            } else {
                result.put(pair[0], "");
            }
        }
        return result;
    }
}

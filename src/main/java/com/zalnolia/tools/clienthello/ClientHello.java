/*
 * Runs a TLS-style handshake over HTTP POST requests. Every message it builds or parses is a
 * one-byte handshake type, a four-byte network-order length and a body. The constructor chooses
 * the path: when a second server random and a server certificate are saved in app files, it sends
 * the abbreviated facility hello, which carries the key exchange and Finished up front; otherwise
 * it sends a full client hello, reads the server hello, then posts the key exchange and Finished.
 * Once a server reply is parsed, the server's Finished is checked, session keys land in static
 * fields of AESCipher and this class, the init-content record becomes the static text, and the
 * second server random is saved for the next run. Instance fields hold the transcript pieces, so
 * the calls must run in the order the two send methods use.
 */
package com.zalnolia.tools.clienthello;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.AppVerify;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.crypto.Constant;
import com.zalnolia.tools.crypto.HMac;
import com.zalnolia.tools.crypto.RSACipher;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

import unnamed.DialogClickListener;
import unnamed.ShowDialogTask;

public class ClientHello {
	/**
	 * Client half of the key block, 68 bytes laid out as a 32-byte AES key, a 16-byte IV and a
	 * 20-byte HMAC key; set by deriveSessionKeys.
	 */
	byte[] sessionKey;
	/**
	 * Set only from the "two-way_authentication" asset by loadTwoWayFlag.
	 */
	private boolean twoWayAuthentication;
	/**
	 * ANDROIDDB key under which parseCertificateRequest stores "true"; buildCertificateMessage
	 * reads it back, so a later handshake keeps sending the client certificate even when that
	 * server reply has no request.
	 */
	private final String twoWaySignKey = "serverTowwaySign";// 是否为双向认证

	/**
	 * Read by requestClientCertificate, buildCertificateMessage and buildCertificateVerify to
	 * decide whether a client certificate and a signed verify message are produced.
	 */
	private boolean certificateRequested;// 服务器双向认证标识

	public static final String CERTIFICATE_PATH = "rootCA"; // 根证书
	/**
	 * Asset path that verifyServerCertificate opens to load the root certificate; the full
	 * constructor writes it.
	 */
	public static String CERTIFICATEPATH;
	/**
	 * saveServerCertificate appends an empty suffix and the constructor reads with certAlgo "", so
	 * the saved certificate file name is just this prefix.
	 */
	public static final String PREFIX_CER = "cer_"; // 保存定制证书的时候，定制证书文件的前缀
	/**
	 * When empty, sendFacilityClientHello falls back to the value stored in ANDROIDDB for these
	 * two codes.
	 */
	static String tmsUserCode = "";
	static String bankUserCode = "";

	/**
	 * These statics are written through the full constructor, so every new handshake replaces the
	 * values for all instances, and the no-argument constructor reuses whatever the last call
	 * left.
	 */
	private static Activity activity; // 标识ClientHello依赖的Activity
	private static String appId; // ClientHello是可变参数
	private static String channelId; // ClientHello是可变参数
	private static String text;
	/**
	 * URL suffixes appended to appId for the full hello, the key exchange post and the facility
	 * hello.
	 */
	public static String CLIENT_HELLO;

	public static String CLIENT_KEY_EXCHANGE;
	public static String CLIENT_FACILITY_HELLO;
	/**
	 * Passed as certAlgo to requestClientCertificate, so it becomes the path between appId and the
	 * key parameters in the certificate-issuing URL.
	 */
	private String makeCertPath = "/user/make_cert?";
	/**
	 * Four bytes from getGmtUnixTime followed by 28 random bytes; paired with RNS_ as the seed for
	 * both master secrets.
	 */
	private byte[] clientRandom;

	private byte[] clientHelloBody;// payload of tls handshake message

	/**
	 * The whole server hello response as received on the full path; second piece of the transcript
	 * hashed for the server Finished.
	 */
	private byte[] serverHelloBody;
	/**
	 * Client key exchange, certificate, certificate verify, change cipher spec and Finished as
	 * posted on the full path; third transcript piece.
	 */
	private byte[] handshakeBody;
	/**
	 * Server reply bytes from offset 0 up to the end of its change cipher spec; last transcript
	 * piece for the server Finished.
	 */
	private byte[] serverHandshakeBody;

	/**
	 * The client secret is 68 bytes, so its bytes 48..67 can serve as an HMAC key; the server
	 * secret is 48 bytes and seeds the session keys.
	 */
	private byte[] masterSecret;// 客户端主秘钥
	private byte[] serverMasterSecret;// 服务器主秘钥

	/**
	 * Its public key encrypts the pre-master secret. It comes from the saved file on the facility
	 * path and from the server's certificate message on the full path.
	 */
	private X509Certificate serverCertificate;

	/**
	 * Two protocol-version bytes followed by 46 random bytes, 48 in all; replaced on every key
	 * exchange build.
	 */
	public static byte[] PMS_;

	/**
	 * 20-byte HMAC keys taken from bytes 48..67 of the client and server halves of the key block.
	 */
	public static byte[] clientHmacKey_;

	public static byte[] serverHmacKey_;

	/**
	 * 32-byte server random, taken from the server hello or, on the facility path, from the saved
	 * "rns2" file.
	 */
	public static byte[] RNS_;

	/**
	 * 32 bytes taken from the decrypted server key exchange and saved as "rns2"; its presence on
	 * the next start selects the facility path.
	 */
	private byte[] serverRandom2;
	/**
	 * The two length bytes followed by the 46 content bytes from the server key exchange, 48 in
	 * all; the secret behind serverMasterSecret.
	 */
	public static byte[] PMS2_;

	HttpManager httpManager;
	public static float TLS_VERSION_1_0 = 1.0f;
	public static float TLS_VERSION_1_1 = 1.1f;
	public static float TLS_VERSION_1_2 = 1.2f;
	public static float TLS_VERSION_1_3 = 1.3f;
	public static float TLS_VERSION_1_4 = 1.4f;
	/**
	 * Set from the "tls_version" asset by buildProtocolVersion and compared against the constants
	 * above: 1.3 and up adds the sign URL parameter, 1.4 adds the group byte, and above 1.2 gives
	 * an empty certificate verify when no certificate was requested.
	 */
	public static float mTlsVersion;

	/**
	 * Runs a new handshake using the static values the last full constructor call stored, with an
	 * empty certAlgo.
	 */
	public ClientHello() throws Exception {
		this(activity, appId, channelId, CLIENT_HELLO, CLIENT_KEY_EXCHANGE,
				CLIENT_FACILITY_HELLO, CERTIFICATEPATH, "");
	}

	/**
	 * Performs the whole handshake, including network calls, before returning; the outcome is read
	 * afterwards through getText and the static key fields.
	 */
	public ClientHello(Activity mActivity, String appId, String channelId,
			String CLIENT_HELLO, String CLIENT_KEY_EXCHANGE,
			String CLIENT_FACILITY_HELLO, String certificatePath, String certAlgo)
			throws Exception {
		// initialize must run before either send method because it creates the HttpManager they
		// post with.
		loadTwoWayFlag(mActivity);
		initialize(mActivity);
		this.activity = mActivity;
		this.appId = appId;
		this.channelId = channelId;
		this.CERTIFICATEPATH = certificatePath;

		this.CLIENT_HELLO = CLIENT_HELLO;
		this.CLIENT_KEY_EXCHANGE = CLIENT_KEY_EXCHANGE;
		this.CLIENT_FACILITY_HELLO = CLIENT_FACILITY_HELLO;
		// Both saved files must exist and be non-empty for the facility path; otherwise the full
		// handshake runs.
		byte[] serveRand2 = readServerRandom2(mActivity);
		byte[] serverCert = readServerCertificate(mActivity, "");

		if (serveRand2 != null && serveRand2.length > 0 && serverCert != null
				&& serverCert.length > 0) {
			// The facility hello encrypts its pre-master secret with this saved certificate and
			// derives its Finished from clientRandom and RNS_, so RNS_ must hold the saved random
			// before sending.
			serverCertificate = toX509Certificate(serverCert);
			RNS_ = serveRand2;
			serverRandom2 = serveRand2;
			sendFacilityClientHello(mActivity, appId, channelId, certAlgo);

		} else {
			sendClientHello(mActivity, appId, channelId, certAlgo);
		}
	}

	/**
	 * Any value other than "true", compared case-insensitively after trimming, turns the flag off.
	 */
	private void loadTwoWayFlag(Activity mActivity) {
		String twoWayFlagString = Utils.getConfigStringFormAsset(mActivity,
				"two-way_authentication");
		String twoWayFlag = twoWayFlagString.trim();
		if (twoWayFlag.equalsIgnoreCase("true")) {
			this.twoWayAuthentication = true;
		} else {
			this.twoWayAuthentication = false;
		}
	}

	private void requestClientCertificate(Activity activity, String appId_,
			String certAlgo) {
		try {
			if (certificateRequested) {
				String cerFileName = appId_.trim();
				if (cerFileName.startsWith("http://")) {
					cerFileName = cerFileName.substring(7);
				}
				if (Utils.readFromFile(activity, cerFileName) == null) {
					RSACipher rc = new RSACipher();
					rc.genKeys(activity, "RYTEMP" + System.currentTimeMillis());
					String pk = (String) Utils.readFromFile(activity, "pk.dat");
					// "pk.dat" holds two parts joined by "@", passed in order to getPublicKey.
					String[] tmp = pk.split("@");
					RSAPublicKey serverPublicKey = (RSAPublicKey) rc
							.getPublicKey(tmp[0], tmp[1]);
					String url = appId_
							.concat(certAlgo)
							.concat("n=")
							.concat(Utils.escapeURIComponent(Base64
									.encode(serverPublicKey.getModulus()
											.toByteArray())))
							.concat("&e=")
							.concat(Utils.escapeURIComponent(Base64
									.encode(serverPublicKey.getPublicExponent()
											.toByteArray())))
							.concat("&id=")
							.concat(Utils.escapeURIComponent(Utils.getUUID()));

					byte[] cert = (byte[]) httpManager.sendPostRequest(url, "",
							null, null, null);
					Utils.saveFile(activity, cert, cerFileName);
				}
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * The encrypted body is PMS_ followed by RNS_ and a single zero byte, 48 + 32 + 1 = 81 bytes
	 * when RNS_ is 32 bytes, under RSA with PKCS#1 padding and the server certificate's key.
	 * serverCertificate and RNS_ must already be set; the result gets a type byte and a four-byte
	 * length.
	 */
	private final byte[] buildClientKeyExchange() throws Exception {
		PMS_ = this.getPreMasterSecret();
		Utils.printOutToConsole("PreMasterSecret ---->");
		byte[] preMasterSecretBody = Utils.jogBytes(PMS_,
				RNS_, new byte[] { 0 }, null);

		RSAPublicKey rsaPublicKey = (RSAPublicKey) serverCertificate
				.getPublicKey();
		byte[] clientKeyExchangeBody = RSACipher.doEncrypt(preMasterSecretBody,
				rsaPublicKey, "RSA/ECB/PKCS1Padding");

		return Utils
				.jogBytes(
						new byte[] { Constant.HandshakeType[Constant.htIndex.client_key_exchange
								.ordinal()] },
						Utils.intToByteArrayInNBO(clientKeyExchangeBody.length),
						clientKeyExchangeBody);
	}

	/**
	 * The AES key and IV come from the 68-byte masterSecret, which computeVerifyData sets while
	 * the client Finished is built, so the client Finished must be built before this runs.
	 * Plaintext layout: 0-3 time, 4-31 random, 32-33 length, 34-79 secret content, 80-99
	 * HMAC-SHA1, so at least 100 bytes are needed.
	 */
	private final void decryptServerKeyExchange(byte[] encryptedSKE)
			throws Exception {
		byte[] decryptedSKE = AESCipher.decrypt(encryptedSKE,
				getAESKey(masterSecret), getAESIv(masterSecret));
		Utils.printOutToConsole("handleServerKeyExchange() decryptedSKE ---->");

		byte[] gmtUnixTimeByts = new byte[4];
		System.arraycopy(decryptedSKE, 0, gmtUnixTimeByts, 0,
				gmtUnixTimeByts.length);
		Utils.printOutToConsole("handleServerKeyExchange() gmtUnixTimeByts ---->");
		byte[] randomByts = new byte[28];
		System.arraycopy(decryptedSKE, 4, randomByts, 0, randomByts.length);
		Utils.printOutToConsole("handleServerKeyExchange() serverRandom2_ ---->");
		serverRandom2 = Utils.jogBytes(gmtUnixTimeByts, randomByts);

		byte[] lengthBytes = new byte[2];
		System.arraycopy(decryptedSKE, 32, lengthBytes, 0, lengthBytes.length);

		byte[] content2Bytes = new byte[46];
		System.arraycopy(decryptedSKE, 34, content2Bytes, 0,
				content2Bytes.length);

		byte[] hmacBytes = new byte[20];
		System.arraycopy(decryptedSKE, 80, hmacBytes, 0, hmacBytes.length);
		// The MAC covers the 32-byte random, the two length bytes and the 46 content bytes, keyed
		// with bytes 48..67 of masterSecret; a mismatch throws before any key is derived.
		verifyHMacSha12(masterSecret, Utils.jogBytes(serverRandom2, lengthBytes,
				content2Bytes), hmacBytes);

		PMS2_ = Utils.jogBytes(lengthBytes, content2Bytes);
		byte[] randomPairs = Utils.jogBytes(clientRandom, RNS_);
		byte[] secret = deriveMasterSecret(PMS2_, randomPairs);

		// A 48-byte PRF output over PMS2_, seeded with clientRandom followed by RNS_, becomes the
		// server master secret; the session keys are then cut from it.
		this.serverMasterSecret = deriveMasterSecret(PMS2_,
				randomPairs);
		deriveSessionKeys(serverMasterSecret, randomPairs);
	}

	/**
	 * The type byte and four length bytes are always consumed. The body is skipped and decrypted
	 * only when the type matches, so on a mismatch the index moves forward by just 5.
	 */
	private int parseServerKeyExchange(byte[] content, int currentIndex)
			throws Exception {
		byte handshakeType = content[currentIndex];
		currentIndex += 1;
		byte[] lengthBytes = copyFourBytes(content, currentIndex);
		currentIndex += 4;
		int length = Utils.byteArrayToIntInNBO(lengthBytes, 0);
		if (handshakeType == Constant.HandshakeType[Constant.htIndex.server_key_exchange
				.ordinal()]) {
			byte[] encryptedServerKeyExchange = new byte[length];
			System.arraycopy(content, currentIndex,
					encryptedServerKeyExchange, 0, length);

			Utils.printOutToConsole("handlerServerKeyExchange() encryptedServerKeyExchange ---->");
			decryptServerKeyExchange(encryptedServerKeyExchange);
			currentIndex += length;
		}
		return currentIndex;
	}

	/**
	 * The full-path reply holds server key exchange, change cipher spec, Finished and init
	 * content, in that order. The bytes before the Finished form serverHandshakeBody, which must
	 * be set before parseFinished hashes the transcript.
	 */
	private final String handleServerKeyExchangeResponse(byte[] content,
			Activity activity) throws Exception {
		int currentIndex = 0;
		Utils.printOutToConsole("ServerKeyExchangeResponse ---->");
		currentIndex = parseServerKeyExchange(content, currentIndex);
		currentIndex = this.parseChangeCipherSpec(content, currentIndex);
		int handshakeBodyIndex = currentIndex;
		serverHandshakeBody = new byte[handshakeBodyIndex];
		System.arraycopy(content, 0, serverHandshakeBody, 0,
				handshakeBodyIndex);
		Utils.printOutToConsole("handleChangeCipherSpec() serverKeyExchangeBody_ ---->");
		currentIndex = this.parseFinished(content, currentIndex);
		String initContent = "";
		initContent = this.parseInitContent(content, currentIndex);
		saveServerRandom2(serverRandom2, activity);
		return initContent;
	}

	/**
	 * Returns the index unchanged when fewer than two bytes remain; for example, with a 10-byte
	 * array an index of 9 or more skips the message, which lets the certificate be left out.
	 */
	private final int parseCertificate(byte[] content, int currentIndex,
			Activity activity) throws Exception {
		if (currentIndex > content.length - 2) {
			return currentIndex;
		}
		byte handshake = content[currentIndex];
		currentIndex++;
		byte[] certificateLengthBytes = copyFourBytes(content, currentIndex);
		currentIndex += 4;
		int certificateLength = Utils.byteArrayToIntInNBO(
				certificateLengthBytes, 0);
		if (handshake == Constant.HandshakeType[Constant.htIndex.certificate
				.ordinal()]) {
			byte[] certificateBytes = new byte[certificateLength];
			System.arraycopy(content, currentIndex, certificateBytes, 0,
					certificateLength);
			currentIndex += certificateLength;
			verifyServerCertificate(certificateBytes, activity);
		}
		return currentIndex;
	}

	// 解析服务器的证书请求，记录是否需要双向认证
	private final int parseCertificateRequest(Activity activity,
			byte[] content, int currentIndex) throws Exception {
		if (currentIndex > content.length - 2) {
			certificateRequested = false;
		} else {
			byte handshake = content[currentIndex];
			currentIndex++;
			byte[] requestLengthBytes = copyFourBytes(content, currentIndex);
			currentIndex += 4;
			Utils.byteArrayToIntInNBO(requestLengthBytes, 0);
			if (handshake == Constant.HandshakeType[Constant.htIndex.certificate_request
					.ordinal()]) {
				byte certificateType = content[currentIndex];
				currentIndex++;
				certificateRequested = true;
				PackageManagerAndroid.ANDROIDDB.save(this.twoWaySignKey,
						String.valueOf(certificateRequested));
			}
		}
		return currentIndex;
	}

	/**
	 * The certificate must be within its validity dates and signed by the root certificate read
	 * from CERTIFICATEPATH. On success its raw bytes are saved under the "cer_" name for later
	 * facility hellos; otherwise an exception ends the handshake.
	 */
	private final void verifyServerCertificate(byte[] certificateBytes,
			Activity activity) throws IOException, CertificateException,
			Exception {
		X509Certificate serverCertificate = toX509Certificate(certificateBytes);
		serverCertificate.checkValidity();
		String serverCerIssuseName = serverCertificate.getIssuerDN().getName();
		Utils.printOutToConsole("serverCer issuer name ---> ");
		X509Certificate rootCertificate = RSACipher.getCertificate(activity
				.getAssets().open(CERTIFICATEPATH));
		Utils.printOutToConsole("rootCA issuer name ---> ");
		PublicKey rootCerPublicKey = rootCertificate.getPublicKey();
		this.serverCertificate = serverCertificate;

		if (RSACipher.verifySign(this.serverCertificate, rootCerPublicKey)) {
			this.serverCertificate = serverCertificate;
			saveServerCertificate(certificateBytes, activity);
		} else {
			throw new Exception("证书较验出错，不可信任。");
		}
	}

	/**
	 * If the type byte is not Finished, verifyData stays null and verifyFinishedMessage throws, so
	 * a reply without a Finished aborts the handshake.
	 */
	private final int parseFinished(byte[] content, int currentIndex)
			throws Exception {
		byte[] verifyData = null;
		byte handshake = content[currentIndex];
		currentIndex++;
		byte[] finishedLengthBytes = copyFourBytes(content, currentIndex);
		currentIndex += 4;
		int finishedLength = Utils.byteArrayToIntInNBO(finishedLengthBytes, 0);
		if (handshake == Constant.HandshakeType[Constant.htIndex.finished
				.ordinal()]) {
			verifyData = new byte[finishedLength];
			System.arraycopy(content, currentIndex, verifyData, 0,
					verifyData.length);
			currentIndex += finishedLength;
			Utils.printOutToConsole("handleFinish() verifyData ---->");
		}
		verifyFinishedMessage(verifyData);
		return currentIndex;
	}

	/**
	 * The expected 12 bytes are the PRF of serverMasterSecret with the server-finish label over
	 * MD5 and SHA-1 of the transcript, compared with MessageDigest.isEqual. On the facility path
	 * only clientHelloBody and serverHandshakeBody are assigned; the other two transcript fields
	 * stay as initialize left them.
	 */
	private final void verifyFinishedMessage(byte[] verifyData)
			throws Exception {
		byte[] labelData = HMac.TLS_MD_SERVER_FINISH_CONST();
		byte[] handshakeBodies = this.getAllHandshakeBodies();
		byte[] encryptedMd5 = HMac.MD5(handshakeBodies);
		byte[] encryptedSha1 = HMac.SHA1(handshakeBodies);
		byte[] seed = Utils.jogBytes(encryptedMd5, encryptedSha1);
		byte[] hashValue = HMac.PRF(this.serverMasterSecret, labelData, seed,
				12);

		if (hashValue != null) {
			if (verifyData == null || !MessageDigest.isEqual(hashValue, verifyData)) {
				throw new Exception("HMac verify finish failed!");
			}
			Utils.printOutToConsole("verifyFinishData() verify passed! ---->");
		} else {
			throw new Exception("HMac verify finish failed!");
		}
	}

	private final byte[] getAllHandshakeBodies() throws Exception {
		return Utils.jogBytes(clientHelloBody, serverHelloBody, handshakeBody,
				this.serverHandshakeBody);
	}

	/**
	 * Requests a client certificate first so its file exists before buildCertificateMessage reads
	 * it. The key exchange then sets PMS_, which the sign parameter is hashed from. A failure
	 * building the certificate or the verify message is logged, and that piece is left null.
	 * Returns the raw server reply.
	 */
	private final byte[] sendClientFinished(Activity activity,
			WaitDialog.Task clientFinishedTask, String appId, String channelId,
			byte[] clientHello, byte[] serverHello) throws Exception {
		this.requestClientCertificate(activity, appId, this.makeCertPath);
		byte[] clientKeyExchangeBody = buildClientKeyExchange();
		byte[] certificateBody = null;
		try {
			certificateBody = buildCertificateMessage(activity, appId);
		} catch (Exception e) {
			Utils.printException(e);
		}
		byte[] certificateVerifyBody = null;

		try {
			// On the full path the signed data covers the client hello, the server hello, and the
			// key exchange followed by the certificate message.
			certificateVerifyBody = buildCertificateVerify(activity,
					clientHello, serverHello, Utils.jogBytes(
							clientKeyExchangeBody, certificateBody));
		} catch (Exception e) {
			Utils.printException(e);

		}
		byte[] changeCipherSpecBody = buildChangeCipherSpec();

		byte[] body = Utils.jogBytes(clientKeyExchangeBody, certificateBody,
				certificateVerifyBody, changeCipherSpecBody);
		// The client Finished covers clientHelloBody, serverHelloBody and everything before it in
		// this post; building it also sets masterSecret.
		handshakeBody = Utils.jogBytes(clientKeyExchangeBody, certificateBody,
				certificateVerifyBody, changeCipherSpecBody,
				wrapFinished(concatBytes(clientHelloBody, serverHelloBody,
						body)));
		// An empty or null digest is sent as "0"; the sign parameter is appended only from version
		// 1.3 on.
		String digestValue = AppVerify.verifyHash(PMS_, activity);
		if (digestValue == null || digestValue.equals("")) {
			digestValue = "0";
		}
		String sign = Utils.escapeURIComponent(digestValue);
		String data = Base64.encode(handshakeBody);
		String url = appId.concat(this.CLIENT_KEY_EXCHANGE)
				.concat("&ota_version=")
				.concat(Utils.getClientType(activity)).concat("-UMP-")
				.concat(channelId).concat("-080901");
		if (this.mTlsVersion >= TLS_VERSION_1_3) {
			url = url.concat("&sign=").concat(sign);
		}
		byte[] recvData = (byte[]) httpManager.sendPostRequest(url, data,
				clientFinishedTask, null, "application/octet-stream");
		return recvData;
	}

	/**
	 * The stored flag can only switch certificateRequested on, never off. The certificate file
	 * name is derived from appId exactly as in requestClientCertificate; if reading it yields
	 * null, taking its length throws, and both callers catch and log that, leaving the message
	 * null.
	 */
	private final byte[] buildCertificateMessage(Activity activity, String appId)
			throws Exception {
		byte[] clientCertificateMessage = null;
		Object o = PackageManagerAndroid.ANDROIDDB.get(this.twoWaySignKey);
		if (o != null && o.toString().equalsIgnoreCase("true")) {
			this.certificateRequested = true;
		}
		// 是否为双向认证
		if (certificateRequested) {
			String cerFileName_ = appId.trim();
			if (cerFileName_.startsWith("http://")) {
				cerFileName_ = cerFileName_.substring(7);
			}
			byte[] cer = (byte[]) Utils.readFromFile(activity, cerFileName_);
			clientCertificateMessage = Utils
					.jogBytes(new byte[] { Constant.HandshakeType[Constant.htIndex.certificate
							.ordinal()] },
							Utils.intToByteArrayInNBO(cer.length), cer);
		}
		return clientCertificateMessage;
	}

	/**
	 * Returns null when any input is null or empty. Without a certificate request, versions above
	 * 1.2 get a 5-byte header with length 0 and no body; otherwise null. With a request, the
	 * 16-byte MD5 and 20-byte SHA-1 of the three inputs are encrypted with the private key from
	 * "sk.dat" using raw RSA.
	 */
	private final byte[] buildCertificateVerify(Activity activity,
			byte[] clientHello, byte[] serverHello, byte[] clientCertificate)
			throws Exception {
		byte[] certificateVerifyHeader = null;
		// On the facility path the caller passes the key exchange as serverHello and the
		// certificate message as clientCertificate, so without a certificate this check returns
		// null at once.
		if (clientHello == null || serverHello == null
				|| clientCertificate == null || ("").equals(clientHello)
				|| ("").equals(serverHello) || ("").equals(clientCertificate)
				|| serverHello.length == 0 || clientHello.length == 0
				|| clientCertificate.length == 0) {
			return certificateVerifyHeader;
		}
		// 是否为双向认证
		if (!certificateRequested) {
			if (!(mTlsVersion <= TLS_VERSION_1_2)) {
				byte[] handshakeMsg = null;
				byte[] compactModel = null;
				certificateVerifyHeader = Utils.jogBytes(new byte[] { Constant.HandshakeType[Constant.htIndex.certificate_verify
						.ordinal()] }, Utils.intToByteArrayInNBO(0),
						handshakeMsg, compactModel);
			} else {
				certificateVerifyHeader = null;
			}
		} else {
			byte[] handshakeMsg = Utils.jogBytes(clientHello, serverHello,
					clientCertificate);
			byte[] md5hash = md5Of(handshakeMsg);
			byte[] sha1hash = sha1Of(handshakeMsg);
			byte[] header_narroworder = new byte[] { Constant.HandshakeType[Constant.htIndex.certificate_verify
					.ordinal()] };
			byte[] md5sha1bodybody = Utils.jogBytes(md5hash, sha1hash);
			String sk = (String) Utils.readFromFile(activity, "sk.dat");
			RSACipher rc = new RSACipher();
			String[] tmp = sk.split("@");
			RSAPrivateKey privateKey = (RSAPrivateKey) rc.getPrivateKey(tmp[0],
					tmp[1]);
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			byte[] md5sha1encrypted = cipher.doFinal(md5sha1bodybody);
			certificateVerifyHeader = Utils.jogBytes(header_narroworder,
					Utils.intToByteArrayInNBO(md5sha1encrypted.length),
					md5sha1encrypted);
		}
		return certificateVerifyHeader;
	}

	/**
	 * Logs any failure and returns null instead of throwing; md5Of below does the same.
	 */
	private final byte[] sha1Of(byte[] byteArrayTobeChanged) {
		byte[] SHA1Data = null;
		try {
			SHA1Data = HMac.SHA1(byteArrayTobeChanged);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return SHA1Data;
	}

	private final byte[] md5Of(byte[] byteArrayTobeChanged) {
		byte[] md5Data = null;
		try {
			md5Data = HMac.MD5(byteArrayTobeChanged);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return md5Data;
	}

	/**
	 * Throws an index exception when fewer than four bytes remain after beginIndex, which is how
	 * short replies end the parse.
	 */
	private byte[] copyFourBytes(byte[] initialContent, int beginIndex) {
		byte[] resultBytes = new byte[4];
		System.arraycopy(initialContent, beginIndex, resultBytes, 0,
				resultBytes.length);
		return resultBytes;
	}

	/**
	 * Produces the 48-byte server master secret with the second master-secret label.
	 */
	private final byte[] deriveMasterSecret(byte[] secret, byte[] seed)
			throws Exception {
		int masterSecretLength = 48;
		byte[] label = HMac.TLS_MD_MASTER_SECRET2_CONST();
		return computePrf(secret, label, seed, masterSecretLength);
	}

	/**
	 * Callers pass the number of output bytes they then slice: 48, 136, 68 or 12.
	 */
	private final byte[] computePrf(byte[] secret, byte[] label, byte[] seed,
			int floatation) throws Exception {
		return HMac.PRF(secret, label, seed, floatation);
	}

	/**
	 * Derives 136 bytes: bytes 0..67 are the client half and 68..135 the server half, each split
	 * into AES key (0-31), IV (32-47) and HMAC key (48-67). The results go into static fields that
	 * AESCipher and the rest of the app share, so each handshake replaces the keys for all users.
	 */
	private final void deriveSessionKeys(byte[] secret, byte[] seed)
			throws Exception {
		int numberOfKeys = 2 * 68;

		byte[] label = HMac.TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST();
		byte[] hashValue = computePrf(secret, label, seed, numberOfKeys);
		byte[] sessionKey = new byte[68];
		System.arraycopy(hashValue, 0, sessionKey, 0, sessionKey.length);
		this.sessionKey = sessionKey;
		Utils.printOutToConsole("getFinalKey() sessionKey_ ---->");
		Utils.printOutToConsole("getFinalKey() sessionKey_ key ---->");
		Utils.printOutToConsole("getFinalKey() sessionKey_ iv ---->");
		Utils.printOutToConsole("getFinalKey() sessionKey_ hmac ---->");
		byte[] serverKey = new byte[68];
		System.arraycopy(hashValue, 68, serverKey, 0, serverKey.length);
		Utils.printOutToConsole("getFinalKey() serverKey ---->");
		Utils.printOutToConsole("getFinalKey() serverKey key ---->");
		Utils.printOutToConsole("getFinalKey() serverKey iv ---->");
		Utils.printOutToConsole("getFinalKey() serverKey hmac ---->");
		AESCipher.clientKey_ = getAESKey(sessionKey);
		AESCipher.clientIv_ = getAESIv(sessionKey);
		AESCipher.serverKey_ = getAESKey(serverKey);
		AESCipher.serverIv_ = getAESIv(serverKey);

		ClientHello.clientHmacKey_ = getHMacKey(sessionKey);
		ClientHello.serverHmacKey_ = getHMacKey(serverKey);
	}

	/**
	 * Keys HMAC-SHA1 with bytes 48..67 of secret, so secret must be at least 68 bytes; it throws
	 * when either MAC is null or they differ.
	 */
	private final void verifyHMacSha12(byte[] secret, byte[] message, byte[] hmac)
			throws Exception {
		byte[] hmacByts = HMac.encryptHMAC(message, getHMacKey(secret),
				"HmacSHA1");
		if (hmacByts != null) {
			if (hmac == null || !MessageDigest.isEqual(hmacByts, hmac)) {
				throw new Exception("HMac verify failed!");
			}
			Utils.printOutToConsole("verifyHMacSha1() verify passed! ---->");
		} else {
			throw new Exception("HMac verify failed!");
		}
	}

	/**
	 * The facility reply holds server hello, an optional certificate, server key exchange, change
	 * cipher spec, Finished and init content. Everything before the Finished, including the hello
	 * and certificate, becomes serverHandshakeBody.
	 */
	private String handleServerHello(byte[] content, Activity activity)
			throws Exception {
		int currentIndex = 0;
		Utils.printOutToConsole("ServerHelloResponse ---->");
		currentIndex = parseServerHello(content, currentIndex);
		currentIndex = parseCertificate(content, currentIndex, activity);
		currentIndex = parseServerKeyExchange(content, currentIndex);
		currentIndex = parseChangeCipherSpec(content, currentIndex);
		int handshakeBodyIndex = currentIndex;
		serverHandshakeBody = new byte[handshakeBodyIndex];
		System.arraycopy(content, 0, serverHandshakeBody, 0,
				handshakeBodyIndex);
		currentIndex = parseFinished(content, currentIndex);
		String initContentStr = null;
		initContentStr = parseInitContent(content, currentIndex);
		saveServerRandom2(serverRandom2, activity);
		return initContentStr;
	}

	/**
	 * Never throws: a different type byte, a short array or a decryption failure all give "". The
	 * record is decrypted with the server key and IV that deriveSessionKeys set, and the bytes
	 * become text in the platform default charset.
	 */
	private String parseInitContent(byte[] initialContent, int currentIndex) {
		String initContent = "";
		try {
			byte handshake = initialContent[currentIndex];
			currentIndex++;
			byte[] initakkeLengthBytes = copyFourBytes(initialContent,
					currentIndex);
			currentIndex += 4;
			int initakkeLength = Utils.byteArrayToIntInNBO(initakkeLengthBytes,
					0);
			if (handshake == Constant.HandshakeType[Constant.htIndex.InitContent
					.ordinal()]) {
				byte[] initakkeBytes = new byte[initakkeLength];
				System.arraycopy(initialContent, currentIndex, initakkeBytes,
						0, initakkeLength);
				currentIndex += initakkeLength;
				byte[] decryptedInitakke = AESCipher.decrypt(initakkeBytes,
						AESCipher.serverKey_, AESCipher.serverIv_);
				initContent = new String(decryptedInitakke);
				Utils.printOutToConsole("init content data init--->"
						+ initContent);
			} else {
				initContent = "";
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
		return initContent;
	}

	/**
	 * The body is 2 version bytes, a 4-byte time and 28 random bytes, which form the 32-byte RNS_,
	 * then a one-byte session id length, the session id and 2 cipher-suite bytes. The declared
	 * length is not used to move the index.
	 */
	private final int parseServerHello(byte[] content,
			int startIndexOfContent) throws Exception {
		int currentIndex = startIndexOfContent;
		byte handshakeType = content[currentIndex];
		currentIndex += 1;
		byte[] dataLengthByts = copyFourBytes(content, currentIndex);
		currentIndex += 4;
		int dataLength = Utils.byteArrayToIntInNBO(dataLengthByts, 0);
		if (handshakeType == Constant.HandshakeType[Constant.htIndex.server_hello
				.ordinal()]) {
			byte[] serverHelloBody = new byte[2];
			System.arraycopy(content, currentIndex, serverHelloBody, 0,
					serverHelloBody.length);
			currentIndex += 2;
			byte[] gmtUnixTimeBytes = new byte[4];
			System.arraycopy(content, currentIndex, gmtUnixTimeBytes, 0,
					gmtUnixTimeBytes.length);
			currentIndex += 4;
			byte[] randomBytes = new byte[28];
			System.arraycopy(content, currentIndex, randomBytes, 0,
					randomBytes.length);
			currentIndex += 28;
			RNS_ = Utils.jogBytes(gmtUnixTimeBytes, randomBytes);
			// The length byte is signed, so a value above 127 becomes negative and allocating the
			// array throws.
			byte sessionIdLength = content[currentIndex];
			currentIndex += 1;
			byte[] sessionIdBody = new byte[sessionIdLength];
			System.arraycopy(content, currentIndex, sessionIdBody, 0,
					sessionIdLength);
			currentIndex += sessionIdLength;
			Utils.printOutToConsole("session id ----> ");
			// The session id is decoded as UTF-8 and becomes the global cookie for later
			// HttpManager requests.
			setCookie("_session_id=" + new String(sessionIdBody, "UTF-8"));
			Utils.printOutToConsole("session id ----> ");
			byte[] cipherSuiteBytes = { content[currentIndex],
					content[currentIndex + 1] };
			currentIndex += 2;
		}
		return currentIndex;
	}

	/**
	 * On a match the index moves forward by the declared length; buildChangeCipherSpec's format
	 * declares 1.
	 */
	private int parseChangeCipherSpec(byte[] content, int currentIndex)
			throws Exception {
		byte handshakeType = content[currentIndex];
		currentIndex += 1;
		byte[] ciperSpecLengthBytes = copyFourBytes(content, currentIndex);
		currentIndex += 4;
		int ciperSpecLength = Utils.byteArrayToIntInNBO(ciperSpecLengthBytes, 0);
		if (handshakeType == Constant.HandshakeType[Constant.htIndex.ChangeCipherSpec
				.ordinal()]) {
			byte cipherSpec = content[currentIndex];
			currentIndex += ciperSpecLength;
			Utils.printOutToConsole("handleChangeCipherSpec() cipherSpec ---->");
		}
		return currentIndex;
	}

	/**
	 * The Finished message is a type byte, a length of 12 and the verify data; computing it also
	 * sets masterSecret as a side effect.
	 */
	private final byte[] wrapFinished(byte[] handshakeMessage) throws Exception {
		byte[] verifyData = this.computeVerifyData(handshakeMessage);
		return Utils.jogBytes(new byte[] { Constant.HandshakeType[Constant.htIndex.finished
				.ordinal()] }, Utils.intToByteArrayInNBO(verifyData.length),
				verifyData);
	}

	/**
	 * Calls buildProtocolVersion, which rereads the version config, and draws fresh randomness on
	 * every call.
	 */
	private final byte[] getPreMasterSecret() throws Exception {
		return Utils.jogBytes(buildProtocolVersion(), getClientRandom(46));
	}

	/**
	 * A parse failure sets version 1.4, while an empty value leaves mTlsVersion unchanged. The
	 * first byte is always 0x01 and the second follows the version: "1.3" gives {0x01, 0x03}. A
	 * value matching no constant, such as "1.5", keeps the default second byte 0x00.
	 */
	private byte[] buildProtocolVersion() {

		String version = Utils.getConfigStringFormAsset(Utils.getActivity(), "tls_version").trim();
		if(!TextUtils.isEmpty(version)){
			try {
				mTlsVersion = Float.parseFloat(version);
			} catch (NumberFormatException e) {
				mTlsVersion = TLS_VERSION_1_4;
				Utils.printException(e);
			}
		}
		Utils.printOutToConsole("Client Protocol Version :" + version);
		byte[] protocolVersion = new byte[2];
		protocolVersion[0] = 0x01;
		if (mTlsVersion == TLS_VERSION_1_4) {
			protocolVersion[1] = 0x04;
		} else if (mTlsVersion == TLS_VERSION_1_3) {
			protocolVersion[1] = 0x03;
		} else if (mTlsVersion == TLS_VERSION_1_2) {
			protocolVersion[1] = 0x02;
		} else if (mTlsVersion == TLS_VERSION_1_1) {
			protocolVersion[1] = 0x01;
		} else if (mTlsVersion == TLS_VERSION_1_0) {
			protocolVersion[1] = 0x00;
		}
		return protocolVersion;
	}

	/**
	 * Needs at least 32 bytes; the IV and HMAC getters below need 48 and 68.
	 */
	public static byte[] getAESKey(byte[] sessionKey) throws Exception {
		byte[] aesKey = new byte[32];
		System.arraycopy(sessionKey, 0, aesKey, 0, aesKey.length);
		return aesKey;
	}

	public static byte[] getAESIv(byte[] sessionKey) throws Exception {
		byte[] aesIv = new byte[16];
		System.arraycopy(sessionKey, 32, aesIv, 0, aesIv.length);
		return aesIv;

	}

	public static byte[] getHMacKey(byte[] sessionKey) throws Exception {
		byte[] hmacKey = new byte[20];
		System.arraycopy(sessionKey, 48, hmacKey, 0, hmacKey.length);
		return hmacKey;
	}

	/**
	 * Uses a new SecureRandom for each call.
	 */
	public static byte[] getClientRandom(int size) throws Exception {
		byte[] clientRandom = new byte[size];
		new SecureRandom().nextBytes(clientRandom);
		return clientRandom;
	}

	/**
	 * The 68-byte PRF output of PMS_ with the master-secret label, seeded by clientRandom and
	 * RNS_, is stored as masterSecret. Its length lets getHMacKey, which reads bytes 48..67, check
	 * the server key exchange MAC. The returned 12 bytes are the PRF of that secret with the
	 * client-finish label over MD5 and SHA-1 of the message.
	 */
	private final byte[] computeVerifyData(byte[] handshakeMessage)
			throws Exception {
		byte[] label = HMac.TLS_MD_CLIENT_FINISH_CONST();
		Utils.printOutToConsole("getVerifyData() label ---->");
		byte[] encryptedMd5 = HMac.MD5(handshakeMessage);
		Utils.printOutToConsole("getVerifyData() encryptedMd5 ---->");
		byte[] encryptedSha1 = HMac.SHA1(handshakeMessage);
		Utils.printOutToConsole("getVerifyData() encryptedSha1 ---->");
		byte[] seed = Utils.jogBytes(encryptedMd5, encryptedSha1);
		Utils.printOutToConsole("getVerifyData() seed ---->");
		byte[] master_secret = null;
		byte[] randomPairs = Utils.jogBytes(clientRandom, RNS_);
		master_secret = computePrf(PMS_,
				HMac.TLS_MD_MASTER_SECRET_CONST(), randomPairs, 68);
		this.masterSecret = master_secret;
		return computePrf(master_secret, label, seed, 12);
	}

	/**
	 * Stores the whole response as serverHelloBody before parsing the hello, certificate and
	 * certificate request. A null response, which sendClientHello passes along when its post
	 * fails, makes the first read throw.
	 */
	private final void processServerHello(byte[] serverHelloResponse,
			Activity activity) throws Exception {
		this.serverHelloBody = serverHelloResponse;
		Utils.printOutToConsole("ServerHelloResponse ---->");
		int currentIndex = parseServerHello(serverHelloResponse, 0);
		currentIndex = parseCertificate(serverHelloResponse, currentIndex,
				activity);
		parseCertificateRequest(activity, serverHelloResponse, currentIndex);
	}

	/**
	 * The header's first byte keeps its default of zero.
	 */
	private static final byte[] getCipherSuites() throws Exception {
		byte[] cipherSuitesHeader = new byte[2];
		cipherSuitesHeader[1] = 0x04;// {0x00, 0x04}
		byte[] tls_rsa_with_aes_256_cbc_sha = Constant.TLS_RSA_WITH_AES_256_CBC_SHA;
		byte[] tls_rsa_with_aes_256_cbc_md5 = Constant.TLS_RSA_WITH_AES_256_CBC_MD5;
		return Utils.jogBytes(cipherSuitesHeader,
				tls_rsa_with_aes_256_cbc_sha, tls_rsa_with_aes_256_cbc_md5);
	}

	private static final byte[] getCompressionMethods() {
		return new byte[] { 0x00 };
	}

	/**
	 * Packs the local hour and minute as two big-endian 16-bit values; at 14:05 the result is
	 * {0x00, 0x0E, 0x00, 0x05}.
	 */
	private static final byte[] getGmtUnixTime() {
		Date gmtUnixTimeDate = Calendar.getInstance().getTime();
		int hours = gmtUnixTimeDate.getHours();
		byte[] gmtUnixTimeBytes = new byte[4];
		gmtUnixTimeBytes[0] = (byte) ((hours & 0xFF00) >> 8);
		gmtUnixTimeBytes[1] = (byte) (hours & 0xFF);
		int minutes = gmtUnixTimeDate.getMinutes();
		gmtUnixTimeBytes[2] = (byte) ((minutes & 0xFF00) >> 8);
		gmtUnixTimeBytes[3] = (byte) (minutes & 0xFF);
		return gmtUnixTimeBytes;
	}

	/**
	 * Sent only from version 1.4 on; lower versions send the single zero byte from getNullByte in
	 * the same position.
	 */
	private static final byte[] getGroupNumBytes() {
		return new byte[] { HttpManager.GROUPNUM };
	}

	private static final byte[] getNullByte() {
		return new byte[] { 0x00 };
	}

	private static final byte[] concatBytes(byte[]... bytes) throws Exception {
		return Utils.jogBytes(bytes);
	}

	/**
	 * A failed post is swallowed and leaves the response null, which processServerHello then fails
	 * on. The hello, key exchange and Finished run in strict order because each relies on fields
	 * the previous step set. The decrypted init content is stored as the shared text.
	 */
	final void sendClientHello(Activity activity, String appId, String channelId,
			String certAlgo) throws Exception {

		byte[] clientHelloBody = createFullClientHelloBody();
		String IS_FIRST = (String) PackageManagerAndroid.ANDROIDDB
				.get("ISFIRST_DB");
		// A missing first-run flag is sent as "0".
		if (IS_FIRST == null || IS_FIRST.equals("")) {
			IS_FIRST = "0";
		}
		String url = appId.concat(this.CLIENT_HELLO)
				.concat("&clientinfo=").concat("android-")
				.concat(Utils.getPhoneTarget()).concat("-").concat(channelId)
				.concat("-").concat(Utils.getClientID())
				.concat("&is_first=").concat(IS_FIRST).concat(certAlgo);
		this.clientHelloBody = clientHelloBody;
		byte[] serverHelloResponse = null;
		String data = Base64.encode(clientHelloBody);
		try {
			serverHelloResponse = (byte[]) httpManager.sendPostRequest(url,
					data, null, null, null);
		} catch (Exception e) {

		}
		this.processServerHello(serverHelloResponse, activity);
		byte[] clientFinished = this.sendClientFinished(activity, null, appId,
				channelId, clientHelloBody, serverHelloResponse);
		Utils.printOutToConsole("fullClientHello    " + "");
		String utf8EncodedData = handleServerKeyExchangeResponse(
				clientFinished, activity);
		this.setText(utf8EncodedData);
	}

	final void sendFacilityClientHello(Activity activity, String appId,
			String channelId, String certAlgo) throws Exception {
		// Building the facility hello runs the key exchange, so PMS_ is fresh before verifyHash
		// reads it below.
		byte[] clientHelloBody = buildFacilityClientHello(activity, appId);
		String bankUserCodeStr = bankUserCode;
		String tmsUserCodeStr = tmsUserCode;

		if (bankUserCodeStr == null || bankUserCodeStr.equals("")) {
			bankUserCodeStr = readBankUserCode();
		}

		if (tmsUserCodeStr == null || tmsUserCodeStr.equals("")) {
			tmsUserCodeStr = readTmsUserCode();
		}
		String appVersion = "AD";
		String isFirst = (String) PackageManagerAndroid.ANDROIDDB
				.get("ISFIRST_DB");
		if (isFirst == null || isFirst.equals("")) {
			isFirst = "0";
		}
		String signVerify = AppVerify.verifyHash(PMS_, activity);
		if (signVerify == null || signVerify.equals("")) {
			signVerify = "0";
		}
		String sign = Utils.escapeURIComponent(signVerify);

		String url = appId
				.concat(CLIENT_FACILITY_HELLO)
				.concat("bankUserCode=" + bankUserCodeStr + "&tmsUserCode="
						+ tmsUserCodeStr).concat("&ota_version=")
				.concat(appVersion + "-UMP-").concat(channelId).concat("-080901")
				.concat("&clientinfo=").concat("android-")
				.concat(Utils.getPhoneTarget()).concat("-").concat(channelId)
				.concat("-").concat(Utils.getClientID())
				.concat("&is_first=").concat(isFirst).concat(certAlgo);
		if (this.mTlsVersion >= TLS_VERSION_1_3)
			url = url.concat("&sign=").concat(sign);
		this.clientHelloBody = clientHelloBody;
		byte[] serverHelloResponse = null;
		String data;
		try {
			data = Base64.encode(clientHelloBody);
			serverHelloResponse = (byte[]) httpManager.sendPostRequest(url,
					data, null, null, null);
		} catch (Exception e) {
		}

		// While an app upgrade is in progress the reply is ignored entirely.
		boolean isContinue = true;
		if (HttpManager.isAppUpgrading) {
			isContinue = false;
		}

		if (isContinue) {
			boolean needSwapClientHello = false;
			// A one-byte reply of 0x01 restarts with a full handshake, and any other single byte
			// does nothing. Longer replies, or null, go to handleServerHello, which throws on
			// null.
			if (serverHelloResponse != null && serverHelloResponse.length == 1) {
				// 服务器返回单字节 1 时，重新发起完整握手
				if (serverHelloResponse[0] == (byte) 0x01) {
					needSwapClientHello = true;
				}
			} else {
				Utils.printOutToConsole("facilityClientHello    " + "");
				String utf8EncodedData = handleServerHello(serverHelloResponse,
						activity);
				this.setText(utf8EncodedData);
			}
			if (needSwapClientHello) {
				// Errors from the fallback full handshake are logged rather than passed to the
				// constructor.
				try {
					sendClientHello(activity, appId, channelId, certAlgo);
				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}

	}

	/**
	 * The body is 2 version bytes, the 32-byte clientRandom, one group or null byte, the cipher
	 * suites and one compression byte. buildProtocolVersion runs first so mTlsVersion is current
	 * when the group byte is chosen; clientRandom is replaced as a side effect.
	 */
	public final byte[] createFullClientHelloBody() throws Exception {
		byte[] protocolVersion = this.buildProtocolVersion();
		byte[] gmtUnixTimeHeader = getGmtUnixTime();
		byte[] randomHeader = getClientRandom(28);
		this.clientRandom = Utils.jogBytes(gmtUnixTimeHeader, randomHeader);
		byte[] groupNumBody;
		if (this.mTlsVersion >= TLS_VERSION_1_4)
			groupNumBody = getGroupNumBytes();
		else
			groupNumBody = getNullByte();
		byte[] cipherSuitesBody = getCipherSuites();
		byte[] compressionMethodsBody = getCompressionMethods();
		byte[] clientHelloBody = Utils.jogBytes(protocolVersion,
				this.clientRandom, groupNumBody, cipherSuitesBody,
				compressionMethodsBody);
		return Utils.jogBytes(new byte[] { Constant.HandshakeType[Constant.htIndex.client_hello
				.ordinal()] }, Utils.intToByteArrayInNBO(clientHelloBody.length),
				clientHelloBody);
	}

	/**
	 * Needs serverCertificate and RNS_ set from the saved files. The message is hello, key
	 * exchange, certificate, certificate verify and change cipher spec, followed by a Finished
	 * computed over all of them.
	 */
	private byte[] buildFacilityClientHello(Activity activity, String appId)
			throws Exception {
		byte[] clientHelloBody = this.createFullClientHelloBody();
		byte[] clientKeyExchangeBody = buildClientKeyExchange();
		byte[] clientCertificate = null;
		try {
			clientCertificate = buildCertificateMessage(activity, appId);
		} catch (Exception e) {
			Utils.printException(e);
		}
		byte[] clientCertificateVerify = null;
		try {
			clientCertificateVerify = buildCertificateVerify(activity,
					clientHelloBody, clientKeyExchangeBody, clientCertificate);
		} catch (Exception e) {
			Utils.printException(e);
		}
		byte[] changeCipherSpecBody = buildChangeCipherSpec();
		byte[] handshakeMsg = Utils.jogBytes(clientHelloBody,
				clientKeyExchangeBody, clientCertificate,
				clientCertificateVerify, changeCipherSpecBody);
		Utils.printOutToConsole("createFacilityClientHelloBody() handshakeMsg ---->");
		byte[] finished = wrapFinished(handshakeMsg);
		return Utils.jogBytes(handshakeMsg, finished);
	}

	/**
	 * A type byte, a length of 1 and a single zero byte, 6 bytes in all.
	 */
	private final byte[] buildChangeCipherSpec() throws Exception {
		byte[] body = new byte[1];
		return Utils
				.jogBytes(new byte[] { Constant.HandshakeType[Constant.htIndex.ChangeCipherSpec
						.ordinal()] }, Utils.intToByteArrayInNBO(1), body);
	}

	/**
	 * The dialog is shown on the UI thread, and only when activity is non-null.
	 */
	protected void alert(final Activity activity, String alertMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示").setMessage(alertMsg).setCancelable(true)
				.setNegativeButton("确定", new DialogClickListener(this));
		if (activity != null) {
			activity.runOnUiThread(new ShowDialogTask(this, activity, builder));
		}
	}

	/**
	 * Each instance gets its own HttpManager, and the transcript and static HMAC keys from an
	 * earlier handshake are cleared.
	 */
	private void initialize(Activity activity) {
		this.httpManager = new HttpManager(activity);
		this.clientHelloBody = null;
		this.handshakeBody = null;
		this.serverHelloBody = null;
		this.serverHandshakeBody = null;
		clientHmacKey_ = null;
		serverHmacKey_ = null;
	}

	/**
	 * Reads an app-private file into an array sized by available(); a missing file or any error is
	 * logged and gives null.
	 */
	public static final byte[] readFile(Activity activity, String fileName) {
		byte[] content = null;
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(fileName);
			content = new byte[fis.available()];
			fis.read(content);
			fis.close();
		} catch (java.io.FileNotFoundException fnfe) {
			Utils.printException(fnfe);
		} catch (java.io.IOException ioe) {
			Utils.printException(ioe);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return content;
	}

	/**
	 * The constructor passes "", so it reads the same "cer_" file that saveServerCertificate
	 * writes.
	 */
	public static final byte[] readServerCertificate(Activity activity,
			String certAlgo) {
		byte[] content = null;
		try {
			content = readFile(activity, PREFIX_CER + certAlgo);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return content;
	}

	private static final X509Certificate toX509Certificate(byte[] certificate)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(certificate);
		return RSACipher.getCertificate(bais);
	}

	/**
	 * Returns null when "rns2" does not exist, which selects the full handshake.
	 */
	public static final byte[] readServerRandom2(Activity activity) {
		byte[] content = null;
		try {
			content = readFile(activity, "rns2");
		} catch (Exception e) {
			Utils.printException(e);
		}
		return content;
	}

	private static final void saveServerRandom2(byte[] serverRandom2,
			Activity activity) {
		try {
			updateFile(activity, "rns2", serverRandom2);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	private static final void saveServerCertificate(byte[] certificate,
			Activity activity) {
		try {
			updateFile(activity, new StringBuilder().append(PREFIX_CER)
					.append("").toString(), certificate);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier content; the empty buffer adds no bytes. Errors are
	 * logged, not thrown.
	 */
	public static final void updateFile(Activity mActivity, String fileName,
			byte[] content) {
		byte[] buff = new byte[0];
		FileOutputStream fos = null;
		try {
			fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(buff);

			fos.write(content);
			fos.flush();
			fos.close();
		} catch (java.io.FileNotFoundException fnfe) {
			Utils.printException(fnfe);
		} catch (java.io.IOException ioe) {
			Utils.printException(ioe);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Stored in a static field, so the cookie applies to all later HttpManager requests.
	 */
	public void setCookie(String cookie) {
		HttpManager.COOKIE = cookie;
	}

	/**
	 * Returns whatever the store holds, which can be null, or "" when the lookup throws;
	 * readTmsUserCode behaves the same way.
	 */
	public String readBankUserCode() {
		String code = "";
		try {
			code = (String) PackageManagerAndroid.ANDROIDDB
					.get("BankUserCode_DB");
		} catch (Exception e) {
			Utils.printException(e);
		}
		return code;
	}

	public String readTmsUserCode() {
		String tmsCode = "";
		try {
			tmsCode = (String) PackageManagerAndroid.ANDROIDDB
					.get("TmsUserCode_DB");
		} catch (Exception e) {
			Utils.printException(e);
		}
		return tmsCode;
	}

	public static String getText() {
		return text;
	}

	/**
	 * Writes the static text, so the latest handshake's init content is what getText returns to
	 * every caller.
	 */
	public final void setText(String text_) {
		text = text_;
	}

}

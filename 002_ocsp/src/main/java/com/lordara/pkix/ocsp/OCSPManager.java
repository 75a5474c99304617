/*
 * Checks a certificate's revocation status over OCSP, driven by one properties file that also
 * configures logging. The constructor loads that file. request(userCert) verifies the license,
 * then picks the configured CA certificate whose subject matches the user's issuer and hands both
 * to request(userCert, caCert). That method verifies the license again and chooses a responder:
 * the certificate's own responder URL, one fixed server, or a numbered server matched by CA
 * digest. It then calls serverConfig, which loads that server's signing, nonce and
 * responder-certificate settings into instance fields. Finally it sends the request and checks the
 * nonce, the response signature and the responder certificate's path.
 */
package com.lordara.pkix.ocsp;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.ocsp.OCSPRequest;
import com.lordara.core.ocsp.OCSPResponse;
import com.lordara.core.ocsp.extensions.Nonce;
import com.lordara.core.util.LogUtil;
import com.lordara.core.x509.OCSPHandler;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.license.LicenseManager;
import com.lordara.pki.util.Hex;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.pkix.ocsp.util.PKIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Requests on one instance share the fields below, and serverConfig resets the signing and nonce
 * fields for each request before they are read.
 */
public class OCSPManager {

	/**
	 * Stays null until one of the loadProperties overloads runs; the file-based overload does
	 * nothing once this is set.
	 */
	private Properties prop = null;
	/**
	 * Number of property names that start with "OCSP_SERVER_IP.", for example 3 for keys .1, .2
	 * and .3; it bounds the digest search in checkOcspServer.
	 */
	private int count = 0;
	/**
	 * 1-based index of the numbered server chosen by checkOcspServer, where 0 means no configured
	 * CA certificate matched.
	 */
	private int num = 0;

	private String propFilePath = null;

	/**
	 * Set by serverConfig; its key checks the response signature only when the response carries no
	 * certificates.
	 */
	private X509Certificate serverCert = null;
	/**
	 * Client certificate and key that serverConfig loads when NEED_TO_SIGN is YES; if a load
	 * fails, the value from an earlier call is kept.
	 */
	private X509Certificate clientCert = null;
	private PrivateKey clientPriv = null;

	/**
	 * Responder URL read from the user certificate, or null in single-server mode; when it is null
	 * the URL is built from the IP and port settings.
	 */
	private String responderURL = null;

	private OCSPRequest req = null;
	private OCSPResponse resp = null;

	/**
	 * doSign and doNonce are rewritten by every serverConfig call; doVerify is not changed
	 * anywhere in this class, so every response is verified.
	 */
	private boolean doSign = false;
	private boolean doVerify = true;
	private boolean doNonce = false;

	/**
	 * Keeps the nonce that was sent so it can be compared byte by byte with the one in the
	 * response.
	 */
	private byte nonce[] = null;

	/**
	 * Filled by serverConfig from OCSP_REQUEST_SIGN_ALGORITHM and passed to req.sign.
	 */
	private String signAlg = null;
	private Object signAlgId = null;

	/**
	 * Property key names; the numbered variants are built by appending "." and the server index,
	 * as in OCSP_CLIENT_CERT.2.
	 */
	private String REQ_SIGN_ALG = "OCSP_REQUEST_SIGN_ALGORITHM";
	private String OCSP_SERVER_CERT_PATH = "OCSP_SERVER_CERT";
	private String NEED_TO_SIGN = "OCSP_SERVER_REQUIRED_SIGN";
	private String OCSP_CLIENT_PRI_KEY = "OCSP_CLIENT_PRIVATEKEY";
	private String OCSP_CLIENT_PRI_KEY_PW = "OCSP_CLIENT_PRIVATEKEY_PASSWORD";
	private String OCSP_CLIENT_PRI_KEY_ALG = "OCSP_CLIENT_PRIVATEKEY_ALGORITHM";
	private String OCSP_CLIENT_CERT = "OCSP_CLIENT_CERT";
	private String NONCE_CHECK = "OCSP_SERVER_NONCE_CHECK";
	private String OCSP_CONNECT_TIMEOUT = "OCSP_CONNECT_TIMEOUT";
	

	private INISecureRandom inisr = new INISecureRandom();
	/**
	 * The handler keeps the last response it received; getResponseType fills it, and the nonce,
	 * certificate and signature calls read it afterwards.
	 */
	private OCSPHandler ocsphandler = new OCSPHandler();
	private INIMessageDigest inimd = new INIMessageDigest();
	/**
	 * Holds the key name at first; the constructor replaces it with the looked-up value.
	 */
	private String isCoreLog = "isCoreLog";
	
	/** 라이센스 파일 검증을 위해 선언한 변수 */
	private String LicenseFilePath = null;
	/**
	 * Static, so a false set by any instance's OK2048 check is seen by every instance.
	 */
	public static boolean check_2048 = true;
	
	private Logger logger = Logger.getLogger(getClass());

	static {
		
		// Runs once at class load; it only prints warnings and never stops the class from loading.
		try{
		//check Crypto, PKI, Core modules version.
			String sCoreV = INISAFECore.getCryptoVersion();
			String sPKIV = INISAFECore.getPKIVersion();
			String sV = INISAFECore.getVersion();
			
			// Dots are removed before parsing, so "4.0.4" becomes 404, which is compared with the
			// 404 threshold the message names.
			int iCoreV = Integer.parseInt(sCoreV.replaceAll("\\.", ""));
			int iPKIV = Integer.parseInt(sPKIV.replaceAll("\\.", ""));
			int iV = Integer.parseInt(sV.replaceAll("\\.", ""));
			
			if((iCoreV < 404)||(iPKIV < 114)||(iV < 213)){
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.4이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + sCoreV);
				System.out.println("현재 INISAFE PKI 버전: " + sPKIV);
				System.out.println("현재 INISAFE Core 버전: " + sV);
				System.out.println("");
			}
			
		} catch (Exception e){
			
			// Reached when any Exception is thrown, for example a version string that still fails
			// to parse once the dots are removed.
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
			
		}

		// Prints the version whether or not the check above passed.
		CertVerifierOCSPVersion.printVersion();
	}

	/**
	 * If the file cannot be read, the IOException is only printed. Because loadProperties creates
	 * prop before opening the file, prop is then an empty Properties and logging runs with
	 * defaults.
	 */
	public OCSPManager(String propFilePath) {
		resp = new OCSPResponse();

		this.propFilePath = propFilePath;
		try {
			loadProperties(this.propFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		/** 로깅을 위해 추가함 */
		PropertyConfigurator.configure(this.prop);
		// Replaces the key name with its value, defaulting to "false"; only "true", in any case,
		// turns on core logging.
		this.isCoreLog = prop.getProperty(this.isCoreLog, "false");
		if (this.isCoreLog.equalsIgnoreCase("true")) {
			this.logger
					.debug("세부 로그를 남기기 위해 INISAFECore모듈 내의 로그[CoreLog]를 추가합니다.");
			// Sends the core module's log output through this class's logger.
			INISAFECore.setCoreLogger(this.logger);
		}

	}

	/**
	 * 설정파일에 등록된 CA인증서 중 사용자 인증서의 발급자와 일치하는 CA인증서를 찾아
	 * OCSPRequest를 생성하고 OCSPResponder에게 요청하여 OCSPResponse를 전달한다.
	 * 
	 * @param userCert
	 *            상태를 확인할 사용자 인증서
	 * @return Enumeration OCSPResponse
	 * @throws IOException				I/O에러가 발생했을 경우
	 * @throws com.lordara.pkix.ocsp.OCSPException	OCSP에러가 발생했을 경우
	 */
	public Enumeration request(X509Certificate userCert) throws IOException,
			com.lordara.pkix.ocsp.OCSPException {
		
		X509Certificate reqCACert = null;

		String CONF_CANum = null;
		int intCANum = 0;

		X509Certificate[] ca = null;
		String CA_Conf_Key = null;
		String CA_Conf_Value = null;
		File temp_file = null;

		/**
		 * - 라이센스 판독을 위한 로직 - 2048비트인증서 버전 판독을 위한 로직
		 */
		LicenseFilePath = prop.getProperty("LicenseKeyPath", "");

		if (LicenseFilePath != null && !LicenseFilePath.equals("")) {
			
			// The new product code is tried first; only if it fails is the old code tried, and
			// failing both throws.
			try {
				LicenseManager.getVerifier(LicenseFilePath,
						CertVerifierOCSPVersion.getNewProductCode())
						.doVerify();
				this.logger.debug("라이센스 파일 검증에 성공했습니다.");
			} catch (com.lordara.license.LicenseException le) {
				this.logger.warn(CertVerifierOCSPVersion.getNewProductCode()
						+ " 라이센스 파일 검증에 실패했습니다.");
				this.logger.warn(CertVerifierOCSPVersion.getProductCode()
						+ " 라이센스 검증을 시도 합니다.");

				try{
					LicenseManager.getVerifier(LicenseFilePath,
							CertVerifierOCSPVersion.getProductCode())
							.doVerify();
					this.logger.warn(CertVerifierOCSPVersion.getProductCode() + " 라이센스 파일 검증에 성공했습니다.");
				}catch (com.lordara.license.LicenseException e) {
					this.logger.error("라이센스 파일 검증에 실패했습니다.");
					throw new com.lordara.pkix.ocsp.OCSPException("라이센스 파일 검증에 실패했습니다.");
				}
				
			}
			
			// The OK2048 license is optional; failing it only clears check_2048.
			try {
				LicenseManager.getVerifier(LicenseFilePath, "OK2048")
						.doVerify();
			} catch (com.lordara.license.LicenseException e) {
				check_2048 = false;
			}
			this.logger.debug("OK2048 : " + check_2048);
			

			// Without OK2048, a certificate signed with SHA256withRSA, matched either by algorithm
			// name or by the listed OID, is refused.
			if (!check_2048) {
				if (userCert.getSigAlgName().equalsIgnoreCase("SHA256withRSA")
						|| userCert.getSigAlgOID().equals(
								"1.2.840.113549.1.1.11")) {
					this.logger.error("제출하신 인증서는 처리할 수 없습니다. Cert Signature alg : " + userCert.getSigAlgName());
					throw new com.lordara.pkix.ocsp.OCSPException("제출하신 인증서는 처리할 수 없습니다. Cert Signature alg : " + userCert.getSigAlgName());
				}
			}
			
			// Spaces are stripped and the comparison ignores case, so "CN=A, O=B" matches
			// "cn=a,o=b".
			String userCert_issuerDN = userCert.getIssuerDN().toString();
			userCert_issuerDN = userCert_issuerDN.replaceAll(" ", "");

			String caCert_subjectDN = null;

			// NUM을 설정파일에서 가져오기 위한 로직
			CONF_CANum = prop.getProperty("OCSP_REQ_CANUM", "");
			// A blank or non-numeric OCSP_REQ_CANUM throws; the message shows 0 because intCANum
			// is only assigned once the parse succeeds.
			try {
				intCANum = Integer.parseInt(CONF_CANum.trim());
			} catch (NumberFormatException nfe) {
				this.logger.error("OPSP_REQ_CANum is not correct, NUM=["
						+ intCANum + "]");
				throw new com.lordara.pkix.ocsp.OCSPException(
						"OPSP_REQ_CANum is not correct, NUM=[" + intCANum
								+ "]");
			}
			
			// Reads OCSP_REQ_CACERT.1 through OCSP_REQ_CACERT.N in order; with N=3 and a match at
			// .2, entry .3 is never read.
			ca = new X509Certificate[intCANum];
			for (int i = 0; i < intCANum; i++) {
				CA_Conf_Key = "OCSP_REQ_CACERT." + String.valueOf((i + 1));
				CA_Conf_Value = prop.getProperty(CA_Conf_Key);
				this.logger.debug(CA_Conf_Key + " parse start, value:"
						+ CA_Conf_Value);
				// A missing key or a missing file aborts the whole search, even if a later entry
				// would have matched.
				if (CA_Conf_Value == null) {
					this.logger.error(CA_Conf_Key + " not found");
					throw new com.lordara.pkix.ocsp.OCSPException(CA_Conf_Key
							+ " not found");

				}
				temp_file = new File(CA_Conf_Value.trim());
				if (temp_file.exists() == false) {
					this.logger.error("CACert file[" + CA_Conf_Value
							+ "] not found ");
					throw new com.lordara.pkix.ocsp.OCSPException(
							"CACert file[" + CA_Conf_Value + "] not found ");
				}
				
				// A file that fails to parse is only printed, and the loop moves on to the next
				// entry.
				try {
					ca[i] = x509CertificateInfo
							.loadCertificateFromFile(CA_Conf_Value);
					
					caCert_subjectDN = ca[i].getSubjectDN().toString();
					caCert_subjectDN = caCert_subjectDN.replaceAll(" ", "");

					this.logger.debug("caCert_subjectDN : " + caCert_subjectDN);
					this.logger.debug("userCert_issuerDN : "
							+ userCert_issuerDN);

					if (userCert_issuerDN.equalsIgnoreCase(caCert_subjectDN)) {
						reqCACert = ca[i];
						
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.logger.debug(CA_Conf_Key + " parse end");
			}

			// No configured CA certificate matched the issuer, so the request fails with
			// OCSP_2000.
			if (reqCACert == null) {
				this.logger.error("제출한 인증서에 맞는 CA인증서를 찾을 수 없습니다.");
				this.logger.error(" 제출한 인증서: \n" + userCert);
				throw new com.lordara.pkix.ocsp.OCSPException("OCSP_2000",
						"제출한 인증서에 맞는 CA인증서를 찾을 수 없습니다.");
				
			}
			// The license and OK2048 checks run again inside the two-argument overload.
			return request(userCert, reqCACert);
		}else{
			this.logger.error("라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.");
			throw new com.lordara.pkix.ocsp.OCSPException("라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.");
		}
			
				
		
	}

	/**
	 * OCSPRequest를 생성한다. OCSPResponder에게 요청하여 OCSPResponse를 전달한다.
	 * 
	 * @param userCert
	 *            상태를 확인할 사용자 인증서
	 * @param caCert
	 *            사용자 인증서의 CA 인증서
	 * 
	 * @return Enumeration OCSPResponse
	 * @throws IOException				I/O에러가 발생했을 경우
	 * @throws com.lordara.pkix.ocsp.OCSPException	OCSP에러가 발생했을 경우
	 */
	public Enumeration request(X509Certificate userCert, X509Certificate caCert)
			throws IOException, com.lordara.pkix.ocsp.OCSPException {

		// This prefix is used only when the URL is built from configured IP and port values.
		String url = "http://";
		String ocspSvrIP = null;
		String ocspSvrPORT = null;
		String ocspSvrAddEtc = null;

		boolean certVerify = false;

		/**
		 * - 라이센스 판독을 위한 로직 - 2048비트인증서 버전 판독을 위한 로직
		 */
		LicenseFilePath = prop.getProperty("LicenseKeyPath", "");

		if (LicenseFilePath != null && !LicenseFilePath.equals("")) {

			try {
				LicenseManager.getVerifier(LicenseFilePath,
						CertVerifierOCSPVersion.getNewProductCode())
						.doVerify();
				this.logger.debug("라이센스 파일 검증에 성공했습니다.");
			} catch (com.lordara.license.LicenseException e) {
				this.logger.warn(CertVerifierOCSPVersion.getNewProductCode() + " 라이센스 파일 검증에 실패했습니다.");
				this.logger.warn(CertVerifierOCSPVersion.getProductCode() + " 라이센스 검증을 시도 합니다.");

				try{
					LicenseManager.getVerifier(LicenseFilePath,	CertVerifierOCSPVersion.getProductCode())
					.doVerify();
					this.logger.warn(CertVerifierOCSPVersion.getProductCode() + " 라이센스 파일 검증에 성공했습니다.");
				}catch (com.lordara.license.LicenseException le) {
					this.logger.error("라이센스 파일 검증에 실패했습니다.");
					throw new com.lordara.pkix.ocsp.OCSPException("라이센스 파일 검증에 실패했습니다.");
				}
			}

			
			try {
				LicenseManager.getVerifier(LicenseFilePath, "OK2048")
						.doVerify();
			} catch (com.lordara.license.LicenseException e) {
				check_2048 = false;
			}
			this.logger.debug("OK2048 : " + check_2048);
			

			if (!check_2048) {
				// In this overload only the algorithm name is checked, not the OID.
				if (userCert.getSigAlgName().equalsIgnoreCase("SHA256withRSA")) {
					this.logger.error("제출하신 인증서는 처리할 수 없습니다. Cert Signature alg : " + userCert.getSigAlgName());
					throw new com.lordara.pkix.ocsp.OCSPException("제출하신 인증서는 처리할 수 없습니다. Cert Signature alg : " + userCert.getSigAlgName());
				}
			}
			
			
			
			
			// Same space-stripped, case-insensitive DN comparison as the one-argument overload; a
			// mismatch throws OCSP_9999.
			String caDN = removeSpace(caCert.getSubjectDN().getName());
			this.logger.debug("CA Cert DN : " + caDN);
			String issuerDN = removeSpace(userCert.getIssuerDN().getName());
			this.logger.debug("User Cert' CA IssuerDN: " + issuerDN);

			if (!caDN.equalsIgnoreCase(issuerDN)) {
				this.logger.error("User cert IssuerDN does not match with submitted CA Cert.");
				this.logger.error("CA Cert DN : " + caDN + " , User Cert IssuerDN : " + issuerDN);
				throw new com.lordara.pkix.ocsp.OCSPException("OCSP_9999",
						"Invalid CA Certificate");
			}

			
			try {
				// ONLY_ONE_OCSP_SERVER is required; when it is absent, the plain Exception is
				// caught below and rethrown as OCSP_0005.
				String only_one_ocsp_server = prop
						.getProperty("ONLY_ONE_OCSP_SERVER");
				if (only_one_ocsp_server == null)
					throw new Exception(
							"ONLY_ONE_OCSP_SERVER 를 읽어오는 중 에러가 발생했습니다");

				// Any value other than YES takes the URL from the user certificate; YES forces the
				// single-server keys.
				if (!only_one_ocsp_server.equalsIgnoreCase("YES"))
					this.responderURL = getResponderURL(userCert);
				else
					this.responderURL = null;
				
				
				if (this.responderURL != null)
					this.logger.debug("OCSPServer URL : " + this.responderURL);
				

				// Fallback when there is no responder URL: YES uses unnumbered keys, otherwise the
				// server whose CA digest matches is used.
				if (this.responderURL == null) {
					if (only_one_ocsp_server.equalsIgnoreCase("YES")) {
						serverConfig(-1);
						ocspSvrIP = prop.getProperty("OCSP_SERVER_IP");
						ocspSvrPORT = prop.getProperty("OCSP_SERVER_PORT");
						if (prop.getProperty("OCSP_SERVER_ETC") != null)
							ocspSvrAddEtc = prop.getProperty("OCSP_SERVER_ETC");
					} else {
						num = checkOcspServer(caCert);

						if (num == 0)
							throw new com.lordara.pkix.ocsp.OCSPException(
									"OCSP_9999",
									"Can't Find OCSP Server Certificate");

						serverConfig(num);
						// With num=2 this reads OCSP_SERVER_IP.2, OCSP_SERVER_PORT.2 and, if
						// present, OCSP_SERVER_ETC.2.
						ocspSvrIP = prop.getProperty("OCSP_SERVER_IP" + "."
								+ Integer.toString(num));
						ocspSvrPORT = prop.getProperty("OCSP_SERVER_PORT"
								+ "." + Integer.toString(num));
						if (prop.getProperty("OCSP_SERVER_ETC" + "."
								+ Integer.toString(num)) != null)
							ocspSvrAddEtc = prop.getProperty("OCSP_SERVER_ETC"
									+ "." + Integer.toString(num));
					}

					this.logger.debug("OCSP_SERVER_IP: " + ocspSvrIP);
					this.logger.debug("OCSP_SERVER_PORT: " + ocspSvrPORT);
					if (ocspSvrAddEtc != null)
						this.logger.debug("OCSP_SERVER_ETC: " + ocspSvrAddEtc);
				} else {
					// -2 tells serverConfig to skip loading a responder certificate and to read
					// the unnumbered client signing keys.
					serverConfig(-2);
				}

				// each call asks about its own certificate only
				req = new OCSPRequest();
				req.setHashAlg("SHA1");
				req.add(caCert, userCert);

				// A non-empty OCSP_SERVER_NONCE_MANUAL_VALUE is sent as its string bytes;
				// otherwise 16 random bytes are sent.
				if (doNonce) {
					String manualValue = prop
							.getProperty("OCSP_SERVER_NONCE_MANUAL_VALUE");
					if (manualValue != null && !manualValue.equals("")) {
						this.nonce = prop.getProperty(
								"OCSP_SERVER_NONCE_MANUAL_VALUE").getBytes();
					} else {
						this.nonce = inisr.doSecureRandom(16);
					}
					this.logger.debug("nonce : " + Hex.dumpHex(nonce));
					Nonce nc = new Nonce();
					nc.setNonce(nonce);
					req.addExtension(nc);
				}

				// Signs with the key, certificate and algorithm that serverConfig just loaded for
				// this request.
				if (doSign) {
					req.sign(clientCert, clientPriv, signAlg, signAlgId,
							"Lordara");
				}

				if (this.responderURL != null) { // responder URL
					url = this.responderURL;

				} else {
					if (ocspSvrPORT.equals("")) {
						url = url + ocspSvrIP + "/";

						if (ocspSvrAddEtc != null)
							url = url + ocspSvrAddEtc;
					} else {
						url = url + ocspSvrIP + ":" + ocspSvrPORT + "/";

						if (ocspSvrAddEtc != null)
							url = url + ocspSvrAddEtc;
					}
				}

				this.OCSP_CONNECT_TIMEOUT = prop.getProperty(this.OCSP_CONNECT_TIMEOUT,"5000");
				/** OCSP Server 연결 timeout 값이 있으면 적용한다 */
				if (this.OCSP_CONNECT_TIMEOUT == null
						|| this.OCSP_CONNECT_TIMEOUT.equals("")) {
					ocsphandler.getResponseType(url, req, resp);
				} else {
					ocsphandler.getResponseType(url, req, resp,
							this.OCSP_CONNECT_TIMEOUT);
				}
				// The response must carry a Nonce extension, and each byte of the sent nonce must
				// equal the byte at the same position in the returned one.
				if (doNonce) {
					byte[] extValue = ocsphandler
							.getResType_ExtensionValue(Nonce.OID);

					if (extValue == null) {
						throw new com.lordara.pkix.ocsp.OCSPException(
								"extValue is null");
					}

					Nonce revNonce = new Nonce(extValue);
					byte[] retNonce = revNonce.getNonce();

					// nonce compare
					for (int i = 0; i < nonce.length; i++) {
						if (nonce[i] != retNonce[i]) {
							this.logger.error("OCSPManager:response:Invalid nonce value.");
							this.logger.error("nonce: "
									+ Hex.dumpHex(nonce[i])
									+ ", receive nonce: "
									+ Hex.dumpHex(retNonce[i]));
							throw new com.lordara.pkix.ocsp.OCSPException(
									"OCSP_0011",
									"OCSPManager:response:Invalid nonce value");
						}
					}
				}

				// The signature is checked with the first certificate in the response, or with the
				// configured serverCert if there is none; that same certificate then goes through
				// path validation.
				if (doVerify) {
					X509Certificate[] certs = null;
					X509Certificate temp_ocsp_svr_cert = null;

					certs = ocsphandler.getCert();
					if (certs.length == 0) {
						ocsphandler.cert_verify(serverCert.getPublicKey());
						temp_ocsp_svr_cert = this.serverCert;
					} else {
						ocsphandler.cert_verify(certs[0].getPublicKey());
						temp_ocsp_svr_cert = certs[0];
					}
				
					
					certVerify = checkPathValidation(temp_ocsp_svr_cert);
					if (certVerify == false)
						throw new com.lordara.pkix.ocsp.OCSPException(
								"OCSP Server Cert's PathValidation is failed");
				}

				// Returns the response the handler parsed from the reply to this request.
				return ocsphandler.getResponse();

			} catch (IOException e) {
				LogUtil.writeStackTrace(this.logger, e);
				throw new com.lordara.pkix.ocsp.OCSPException(
						"OCSP_0005",
						"OCSPManager:request:Exception:[" + e.getMessage() + "]");
			} catch (com.lordara.core.ocsp.OCSPException ocspException) {
				LogUtil.writeStackTrace(this.logger, ocspException);
				throw new com.lordara.pkix.ocsp.OCSPException(ocspException
						.getErrorCode(), ocspException.getMessage());
			} catch (Exception e) {
				LogUtil.writeStackTrace(this.logger, e);
				throw new com.lordara.pkix.ocsp.OCSPException(
						"OCSP_0005",
						"OCSPManager:request:Exception:[" + e.getMessage() + "]");
			}
		}else{
			this.logger.error("라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.");
			throw new com.lordara.pkix.ocsp.OCSPException("라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.");
		}

	}

	/**
	 * Hash Algorithm을 설정한다.
	 * 
	 * @param id
	 *            Hash Algorithm ID(hash 값을 생성할 Algorithm)
	 */
	public void setMDAlgorithmID(String id) {
		// hash alg(alg 값을 생성할 Algorithm)
		ocsphandler.setMDAlgorithmID(id);
	}

	/**
	 * Properties를 Load한다.
	 * 
	 * @param path
	 *            설정파일 경로 및 이름
	 * @throws IOException
	 */
	private void loadProperties(String path) throws IOException {

		// Only the first load has any effect, so calling this again or after
		// loadProperties(Properties) does not re-read the file.
		if (prop != null)
			return;

		prop = new Properties();

		// The stream is closed even if load throws; a missing file propagates as an IOException to
		// the constructor.
		try (FileInputStream in = new FileInputStream(path)) {
			prop.load(in);
		}

		// Counts the numbered server entries; gaps in the numbering are not detected, so keys .1
		// and .3 give a count of 2.
		Enumeration enu = prop.propertyNames();

		String name = null;
		int count = 0;

		try {
			while (enu.hasMoreElements()) {
				name = (String) enu.nextElement();
				if (name.startsWith("OCSP_SERVER_IP."))
					count++;
			}
			this.count = count;

		} catch (Exception e) {
			LogUtil.writeStackTrace(this.logger, e);
			this.logger
					.error("Please check the properties file(valid String, formatting, etc)");
			return;
		}

	}

	/**
	 * Properties로 부터 OCSPServer에서 사용(Issuer 인증서, Server 인증서, Request Signing,
	 * Check Nonce 등), 설정 값을 가져와 셋팅한다.
	 * 
	 * @param num
	 *            설정파일의 해당 키
	 * @throws Exception
	 */
	private void serverConfig(int num) throws Exception {

		/*
		 * Request Signing Algorithm Load Configuration File
		 */

		String req_sign_alg = prop.getProperty(REQ_SIGN_ALG);

		// num selects the key set: -1 uses unnumbered keys with a responder certificate, -2 uses
		// unnumbered keys without one, and a positive value uses keys ending in "." and that
		// number.
		if (req_sign_alg == null)
			throw new Exception(
					"OCSP_REQUEST_SIGN_ALGORITHM 을 읽어오는 중 에러가 발생했습니다");

		// signAlgId is read from the same handler right after getAlgName is given the configured
		// algorithm.
		signAlg = ocsphandler.getAlgName(req_sign_alg);
		signAlgId = ocsphandler.getSignAlg();

		/*
		 * OCSP Server Cert Load.
		 */

		if (num != -2) {
			// Missing or unreadable responder certificate files are only logged, so serverCert
			// keeps whatever value it had before.
			try {
				FileInputStream fis = null;
				if (num == -1) {
					String ocsp_server_cert_path = prop
							.getProperty(OCSP_SERVER_CERT_PATH);
					if (ocsp_server_cert_path == null)
						throw new Exception(
								"OCSP_SERVER_CERT를 읽어 오는 중 에러가 발생했습니다.");
					fis = new FileInputStream(ocsp_server_cert_path);
				} else if (num > -1) {
					String ocsp_server_cert_path = prop
							.getProperty(OCSP_SERVER_CERT_PATH + "."
									+ Integer.toString(num));
					if (ocsp_server_cert_path == null)
						throw new Exception(
								"OCSP_SERVER_CERT를 읽어 오는 중 에러가 발생했습니다.");
					fis = new FileInputStream(ocsp_server_cert_path);
				}

				if (fis.available() > Integer.MAX_VALUE) {
					throw new IOException("파일이 너무 큽니다.");
				}
				// The buffer is sized from available() and filled with a single read.
				byte[] cert = new byte[fis.available()];
				fis.read(cert);
				fis.close();

				serverCert = x509CertificateInfo.loadCertificate(cert);

			} catch (FileNotFoundException e) {
				this.logger.error("Not Found OCSP Server Certificate");

				LogUtil.writeStackTrace(this.logger, e);
			} catch (IOException e) {
				this.logger.error("Error OCSP Server Certificate Loading");

				LogUtil.writeStackTrace(this.logger, e);
			}
		}

		/*
		 * 서명여부를 설정파일로 부터 로드한다. 서명 할 경우 OCSP Request에 서명한다. 클라이언트에서 서버로 OCSP
		 * Request 전송시 사용할 서명정보(알고리듬, 개인키, 인증서)를 설정파일로 부터 로드한다.
		 * 
		 * 서명 요청 여부 확인에 필요한 개인키 및 인증서의 Path 값을 설정파일로 부터 로드한다.
		 */

		String need_to_sign = prop.getProperty(NEED_TO_SIGN);
		// NEED_TO_SIGN must be present; only YES, in any case, enables signing.
		if (need_to_sign == null)
			throw new Exception("NEED_TO_SIGN을 읽는 중 에러가 발생했습니다");

		if (need_to_sign.equalsIgnoreCase("YES")) {
			doSign = true;
			char[] passWD = null;
			String priKeyPath = null;
			String priKeyAlg = null;

			// The single-server and responder-URL modes share the unnumbered client key settings;
			// numbered servers use keys ending in the server number.
			if (num == -1 || num == -2) {
				priKeyPath = prop.getProperty(OCSP_CLIENT_PRI_KEY);
				if (priKeyPath == null)
					throw new Exception(
							"OCSP_CLIENT_PRI_KEY를 읽는 중 에러가 발생했습니다");
				passWD = prop.getProperty(OCSP_CLIENT_PRI_KEY_PW).toCharArray();
				priKeyAlg = prop.getProperty(OCSP_CLIENT_PRI_KEY_ALG);
			} else {
				priKeyPath = prop.getProperty(OCSP_CLIENT_PRI_KEY + "."
						+ Integer.toString(num));
				if (priKeyPath == null)
					throw new Exception(
							"OCSP_CLIENT_PRI_KEY를 읽는 중 에러가 발생했습니다");
				passWD = prop.getProperty(
						OCSP_CLIENT_PRI_KEY_PW + "." + Integer.toString(num))
						.toCharArray();
				if (passWD == null)
					throw new Exception(
							"OCSP_CLIENT_PRI_KEY_PW를 읽는 중 에러가 발생했습니다.");
				priKeyAlg = prop.getProperty(OCSP_CLIENT_PRI_KEY_ALG + "."
						+ Integer.toString(num));
			}

			// A key that fails to load is only logged, leaving clientPriv unchanged, and signing
			// later uses whatever it holds.
			try {
				clientPriv = PKIUtil.loadPrivateKey(priKeyPath, passWD,
						priKeyAlg);
			} catch (Exception e) {
				LogUtil.writeStackTrace(this.logger, e);
			}

			/*
			 * CLIENT 인증서 로드 클라이언트에서 서버로 OCSP Request 전송시 사용할 서명정보중 인증서를 설정파일로 부터
			 * 로드한다.
			 */

			try {
				// The client certificate path uses the same numbered or unnumbered key choice as
				// the private key.
				FileInputStream fis = null;
				if (num == -1 || num == -2) {
					fis = new FileInputStream(
							prop.getProperty(OCSP_CLIENT_CERT));
				} else {
					fis = new FileInputStream(prop.getProperty(OCSP_CLIENT_CERT
							+ "." + Integer.toString(num)));
				}
				byte[] cert = new byte[fis.available()];
				fis.read(cert);
				fis.close();

				clientCert = x509CertificateInfo.loadCertificate(cert);

			} catch (FileNotFoundException e) {
				this.logger.error("Not Found OCSP Client Certificate)");

				LogUtil.writeStackTrace(this.logger, e);
			} catch (IOException e) {
				this.logger.error("Error OCSP Client Certificate Loading)");

				LogUtil.writeStackTrace(this.logger, e);
			}
		} else {
			doSign = false;
		}

		/*
		 * Nonce 체크 여부
		 */

		if (prop.getProperty(NONCE_CHECK).equalsIgnoreCase("YES")) {
			doNonce = true;
		} else {
			doNonce = false;
		}

	}

	/**
	 * Properties 오브젝트를 통해 직접 셋팅함.
	 * 
	 * @param prop
	 *            Properties 오브젝트
	 */
	public void loadProperties(Properties prop) {
		// Unlike the file-based overload, this always replaces the current settings and recounts
		// the numbered server entries.
		this.prop = prop;
		this.propFilePath = null;

		this.count = 0;
		for (Enumeration enu = prop.propertyNames(); enu.hasMoreElements();) {
			if (((String) enu.nextElement()).startsWith("OCSP_SERVER_IP."))
				this.count++;
		}
	}

	/**
	 * Properties파일의 경로를 가져옴.
	 * 
	 * @return String properties 파일이 위치한 경로
	 */
	public String getPropertiesFile() {
		// Logs an error and returns null when the settings came from loadProperties(Properties).
		if (propFilePath == null) {
			this.logger
					.error("Maybe You must be use a loadProperties(Properties prop) for setting a property , You must use a loadProperties(String path)");
			return propFilePath;
		}

		return propFilePath;
	}

	/**
	 * Properties에 설정된 각각의 ocsp server의 CA인증서의 Digest값과 인자로 넘어온 CA인증서의
	 * Digest값을 비교한다.
	 * 
	 * @param caCert
	 *            클라이언트 인증서의 CA 인증서
	 * @return ocspServer에 설정된 각각의 CA인증서의 Digest와 일치하는 CA인증서가 있으면 i+1, 없으면 0 리턴
	 */
	private int checkOcspServer(X509Certificate caCert) {
		// Compares the SHA1 digest of each OCSP_SERVER_CACERT.i with the digest of caCert and
		// returns the 1-based index of the first match, for example 2 when the second entry
		// matches.
		byte[] cab = null;
		byte[] serverb = null;

		int i = 0;
		boolean found = false;
		try {
			cab = inimd.doDigest(caCert.getEncoded(), "SHA1");

			String certP = "";
			X509Certificate certCA = null;
			for (i = 0; i < this.count; i++) {
				certP = prop.getProperty("OCSP_SERVER_CACERT"
						+ "."
						+ Integer.toString(i + 1));
				certCA = x509CertificateInfo.loadCertificateFromFile(certP);

				// Any load or digest failure is logged and ends the search, so the method returns
				// 0 as if nothing matched.
				if (certCA == null) {
					throw new Exception("인증서를 불러 오는 중 에러가 발생했습니다.");
				}

				serverb = inimd.doDigest(certCA.getEncoded(), "SHA1");

				if (Arrays.equals(cab, serverb)) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(this.logger, e);
			this.logger.error("OCSPManager:checkOcspServer:Exception:"
					+ e.getMessage());
		}

		if (!found)
			return 0;

		else
			return ++i;

	}

	/**
	 * Removes only space characters: "CN=A, O=B" becomes "CN=A,O=B", while tabs are kept.
	 */
	private String removeSpace(String str) {
		StringTokenizer st = new StringTokenizer(str, " ");
		String result = "";
		while (st.hasMoreTokens()) {
			result += st.nextToken();
		}

		return result;
	}

	private String getResponderURL(X509Certificate cert)
			throws com.lordara.pkix.ocsp.OCSPException {
		// Reads the responder location from the certificate's authority info access data.
		return x509CertificateInfo.getAuthorityInfoAccess(cert);
	}

	private boolean checkPathValidation(X509Certificate ocspSvrCert)
			throws com.lordara.pkix.ocsp.OCSPException {

		// PATH_VALIDATION defaults to "true"; any other value skips validation and passes the
		// certificate.
		String cpv_flag = prop.getProperty("PATH_VALIDATION", "true");
		String propsFilePath = prop.getProperty("PATH_VALIDATION_PROPERTY_FILE");
		String category = prop.getProperty("PATH_VALIDATION_CATEGORY");
		boolean flag = false;

		// An exception thrown during validation becomes OCSP_0012, while a plain false result is
		// returned to the caller, which throws its own error.
		try {
			// PATH_VALIDATION이 true가 아니면 검증 없이 통과.
			if (cpv_flag.equalsIgnoreCase("true")) {
				this.logger.debug("OCSP Server Cert's PathValidation run. ");
				flag = x509CertificateInfo.validate(ocspSvrCert, propsFilePath, category);
				
				
			} else {
				this.logger
						.debug("OCSP Server Cert's PathValidation does not run. confirm to configuration file.");
				flag = true;
			}

			return flag;
		} catch (Exception e) {
			LogUtil.writeStackTrace(this.logger, e);
			throw new com.lordara.pkix.ocsp.OCSPException("OCSP_0012",
					"OCSPManager:OCSP Server Cert's PathValidation is faild");
		}
	}

}

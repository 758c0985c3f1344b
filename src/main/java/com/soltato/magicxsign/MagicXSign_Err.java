package com.soltato.magicxsign;

/**
 * Error codes are grouped in bands by area: 1000 API, 1500 certificate, 2000 private key, 2500
 * file, 3000 signing and envelopes, 3500 VID, 5000 crypto, 5500 Base64, 6000 data format, 6500
 * signer, 7000 type detection, 13000 Android. Numbers inside a band are not contiguous, so a new
 * code must be checked against every existing value, not just its neighbours.
 */
public class MagicXSign_Err {

	// 성공
	public static final int OK								=	0;

	// 기본 API 영역
	public static final int ERR_ALREADY_INITIALIZED			=	1000;	// 이미 API 프레임웍이 초기화 되어있음.
	public static final int ERR_API_NOT_INITIALIZED			=	1001;	// API 프레임웍이 초기화되어있지 않음.
	public static final int ERR_MEM_ALLOC					=	1002;	// 메모리 할당 오류
	/**
	 * MagicXSign_Exception falls back to this code when the message has no digits and the caller
	 * passes 0.
	 */
	public static final int ERR_INVALID_INPUT				=	1004;	// 유효하지 않은 입력값
	public static final int ERR_INSUFFICIENT_ALLOC_SIZE		=	1005;	// Return 용 output buffer 의 크기가 반환된 데이터 크기보다 작음.
	public static final int ERR_NO_ERR_MSG					=	1006;	// 오류 메시지가 없음.
	public static final int ERR_NOT_SUPPORTED_FUNCTION		=	1013;	// 제공하지 않는 기능

	// 인증서 관련 오류 대역 1500~
	public static final int ERR_WRONG_CERT					=	1500;	// 잘못된 인증서
	public static final int ERR_LOAD_CERT					=	1501;	// 인증서를 로드할 수 없음.
	public static final int ERR_NOT_EXIST_FIELD				=	1502;	// 인증서에 해당 필드가 존재하지 않음
	public static final int ERR_NOT_EXIST_CRL_DP			=	1503;	// 인증서 확장영역에 CRL DP 가 포함되어 있지 않음
	public static final int ERR_WRONG_CRLDP					=	1504;	// 잘못된 crl DP
	public static final int ERR_SAVE_CERT_PATH				=	1505;	// 인증서 경로 생성중 오류
	public static final int ERR_FAIL_CONSTRUCT_PATH			=	1506;	// 인증서 경로 생성에 실패
	public static final int ERR_SET_TRUST_ROOT_CERT			=	1507;	// 신뢰 루트 인증서 설정 오류
	/**
	 * 1517 is the general path-validation failure. 1518 to 1522 each name the single check that
	 * failed.
	 */
	public static final int ERR_PATH_VALIDATION				=	1517;	// 경로 tree validation 실패
	public static final int ERR_PATH_VALIDATION_VALIDITY	=	1518;	// 경로 tree validation 실패. Validity 오류
	public static final int ERR_PATH_VALIDATION_KEY_USAGE	=	1519;	// 경로 tree validation 실패. KeyUsage 확장 오류
	public static final int ERR_PATH_VALIDATION_BASIC_CONSTS	=	1520;	// 경로 tree validation 실패. BasicConstraints 확장 오류
	public static final int ERR_PATH_VALIDATION_NAME_CONSTS		=	1521;	// 경로 tree validation 실패. NameConstraints 확장 오류
	public static final int ERR_PATH_VALIDATION_CERT_POLICIES	=	1522;	// 경로 tree validation 실패. CertificatePolicies 확장 오류
	public static final int ERR_HOLDED_CERT					=	1524;	// 보류된 인증서.
	public static final int ERR_REVOKED_CERT				=	1525;	// 폐지된 인증서.
	public static final int ERR_MAKE_CAPUBS					=	1537;	// CA Public 파일 생성 오류
	public static final int ERR_FAIL_OPTAIN_CERT_PATH		= 	1538;	// 인증서 경로 생성 실패.
	public static final int ERR_EXPIRED_CERT				= 	1540;	// 만료된 인증서 사용
	public static final int ERR_NOT_CERT					= 	1541;	// 인증서가 아님
	public static final int ERR_WRONG_CAPUBS				= 	1543;	// 잘못된 CA Public 파일
	public static final int ERR_NOT_SETROOTCA				= 	1544;	// 인증서 경로 생성 시 RootCA가 지정 되지 않음
	public static final int ERR_NOT_EXISTCONFFILE			= 	1545;	// 경로 설정 파일이 존재하지 않음.
	
	// 개인키 관련 오류 대역 2000~
	public static final int ERR_WRONG_PRIKEY				= 2000;	// 잘못된 개인키
	public static final int ERR_WRONG_ENC_PRIKEY			= 2001;	// 잘못된 암호화된 개인키
	public static final int ERR_ENCRYPT_PRIKEY				= 2002;	// 개인키 암호화 오류
	public static final int ERR_NOT_MATCHED_KEY_PAIR		= 2003;	// 개인키와 공개키가 매치되지 않음(키 쌍이 일치하지 않음)
	/**
	 * A message such as "2004 ..." is parsed by MagicXSign_Exception into this code, so message
	 * prefixes must match these values.
	 */
	public static final int ERR_WRONG_PASSWORD				= 2004;	// 개인키 패스워드가 잘못됨

	// 파일 입출력 관련 오류 대역 2500~
	public static final int ERR_READ_FILE					= 	2500;	// 파일 읽기 실패
	public static final int ERR_SAVE_FILE					= 	2501;	// 파일 쓰기 실패
	public static final int ERR_EMPTY_FILE					= 	2502;	// 빈 파일.
	public static final int ERR_SAVE_CERT					= 	2503;	// 인증서 저장 실패 
	public static final int ERR_READ_CERT					= 	2504;	// 인증서 읽기 실패 
	public static final int ERR_DELETE_CERT					= 	2505;	// 인증서 삭제 실패 
	public static final int ERR_SAVE_PRIKEY					= 	2506;	// 개인키 저장 실패 
	public static final int ERR_READ_PRIKEY					= 	2507;	// 개인키 읽기 실패 
	public static final int ERR_DELETE_PRIKEY				= 	2508;	// 개인키 삭제 실패 
	public static final int ERR_READ_RANDOM_FOR_VID			= 	2519;	// VID 생성에 필요한 Random 을 읽어오지 못함
	public static final int ERR_FILE_SEEK_END				= 	2521;	// 파일 끝으로 포인터 이동 실패
	public static final int ERR_FILE_SEEK_BEGIN				= 	2522;	// 파일 처음으로 포인터 이동 실패
	public static final int ERR_FILE_SIZE					= 	2523;	// 파일 사이즈 구하기 실패	
	public static final int ERR_FILE_CREATE					=	2524;	// 파일 생성 실패
	
	// 전자 서명, 암호화 관련 서비스
	public static final int ERR_NOT_SIGN_CERT				= 	3000;	// 서명용 인증서가 아님
	public static final int ERR_NOT_KM_CERT					= 	3001;	// 키분배용 인증서가 아님
	public static final int ERR_MAKE_SIGNED_DATA			= 	3002;	// 서명 데이터 생성 실패
	public static final int ERR_WRONG_SIGNED_DATA			= 	3003;	// 전자서명 데이터 검증 실패
	public static final int ERR_WRONG_TIME					= 	3004;	// 시간이 잘못됨
	public static final int ERR_NOT_EXIST_SIGNER_CERT		= 	3005;	// 서명자 인증서 정보가 존재하지 않음
	public static final int ERR_MAKE_ENVELOPED_DATA			= 	3006;	// 전자 데이터 봉투 생성 실패
	public static final int ERR_WRONG_ENVELOPED_DATA		= 	3007;	// 전자 데이터 봉투 열기 실패
	public static final int ERR_WRONG_RECIPIENT_CERTS		= 	3008;	// 전자 데이터 봉투 수신자의 식별자 에러
	public static final int ERR_MAKE_SIGNED_AND_ENVELOPED_DATA	= 	3010;	// 서명된 전자 데이터 봉투 생성 실패
	public static final int ERR_WRONG_SIGNED_AND_ENVELOPED_DATA = 3011;	// 서명된 전자 데이터 봉투 열기 실패
	public static final int ERR_WRONG_SIGNER_CERTS			= 	3012;	// 서명자의 인증서 정보가 잘못됨
	public static final int ERR_CANNOT_DECRYPT_DATA			=	3013;	// 전자 데이터 봉투 열기 실패
	
	// VID 관련 서비스 오류 대역 3500~
	public static final int ERR_NOT_EXIST_RANDOM_IN_PRIKEY	= 	3500;	// 해당 개인키에 랜덤이 존재하지 않음
	public static final int ERR_NOT_EXIST_VID_IN_CERT		= 	3501;	// 해당 플래그에 맞는 VID 가 인증서에 존재하지 않음.
	public static final int ERR_INVALID_VID					= 	3502;	// 잘못된 VID

	// 기타 API 오류 대역 5000~
	public static final int ERR_INVALID_SYM_ALG				= 	5000;	// 유효하지 않은(지원되지 않는) 대칭키 알고리즘 타입
	public static final int ERR_GEN_RANDOM					= 	5001;	// 난수 생성 오류
	public static final int ERR_INVALID_KEY_LEN				= 	5002;	// 유효하지 않은 키 길이
	public static final int ERR_INVALID_IV_LEN				= 	5003;	// 유효하지 않은 IV 사이즈
	public static final int ERR_NOT_SET_KEY_IV				= 	5004;	// Key,IV를 설정하지 않음
	public static final int ERR_ENCRYPT_DATA				= 	5005;	// 데이터 암호화 오류
	public static final int ERR_DECRYPT_DATA				= 	5006;	// 데이터 복호화 오류
	public static final int ERR_INVALID_HASH_ALG			= 	5007;	// 유효하지 않은(지원되지 않는) 해쉬 알고리즘 타입
	public static final int ERR_SIGN						= 	5008;	// 데이터 서명 오류
	public static final int ERR_VERIFY_SIGNATURE			= 	5009;	// 서명데이터 검증 오류
	public static final int ERR_DIGEST_DATA					= 	5010;	// 데이터 해쉬 오류
	public static final int ERR_INVALID_MAC_ALG				= 	5011;	// 유효하지 않은(지원되지 않는) MAC 알고리즘 타입
	public static final int ERR_GEN_MAC						= 	5012;	// MAC(Message Authentication Code) 생성 오류
	public static final int ERR_VERIFY_MAC					= 	5013;	// MAC(Message Authentication Code) 검증 오류
	public static final int ERR_INVALID_KEY_TYPE			= 	5014;	// 유효하지 않은 키 타입
	public static final int ERR_KEY_GENERATE				= 	5015;	// 대칭키 생성 오류
	public static final int ERR_INVALID_ASYM_ALG			= 	5016;	// 유효하지 않은(지원되지 않는) 비대칭키 알고리즘 타입
	public static final int ERR_CHECK_KEY_PAIR				= 	5017;	// 키 쌍 검증 오류
	public static final int ERR_GENERATE_KEY_PAIR			= 	5018;	// 키 쌍 생성 오류
	public static final int ERR_WRONG_PUBKEY_INFO			= 	5019;	// 공개키 정보가 맞지 않음.
	
	// Base64 인코딩/디코딩 오류 대역 5500~
	public static final int ERR_BASE64_ENCODE				= 	5500;	// Base64 Encoding 실패
	public static final int ERR_BASE64_DECODE				= 	5501;	// Base64 Decoding 실패

	// 서명, 암호화 데이터 format 관련 오류대역 6000~
	public static final int ERR_INVALID_DATA_TYPE			= 	6009;	// 입력된 데이터의 타입이 유효하지 않음
	public static final int ERR_GET_CRL_FROM_CERT			= 	6010;	// 인증서로 부터 CRL 정보 추출 시 오류

	/**
	 * This code belongs to the 6500 band, which has no heading of its own.
	 */
	public static final int ERR_NOT_SUPPORTED_SIGNER_TYPE	=6502;	// 제공되지 않는 signer 타입(서명 시)

	// 자동판별 관련 오류 7000~
	public static final int ERR_UNKNOWN_CERT_TYPE			= 7000;
	public static final int ERR_UNKNOWN_SIGNDATA_TYPE		= 7001;
	public static final int ERR_UNKNOWN_ENVDATA_TYPE		= 7002;

	// Android 에러대역 13000~
	public static final int ERR_DELETE_FILE					=	13000;	// 파일 삭제 실패.
	/**
	 * logException reports any exception other than DSToolkitException and MagicXSign_Exception
	 * under this code.
	 */
	public static final int ERR_UNKNOWN						=	13001;	// 알 수 없는 오류입니다.
	public static final int ERR_OPEN_DB						=	13002;	// DB 생성 실패
	public static final int ERR_OPEN_SD_CARD				=	13003;	// SD 카드가 인식이 되지 않습니다.
}

/*
 * Uploads local files (logs, crash dumps, pictures, audio) in two phases: a POST sends the file's
 * metadata (user, app, service, type, suffix, size, MD5) to get an upload token, then a PUT
 * streams the file bytes in 64 KiB chunks to the URL carried in the token's data. uploadFileToAS3
 * builds one IMUploaderContext that passes through queryUploadToken, its success callback,
 * transmitToS3, transmitFileToS3 and transmitStreamToS3. Each step records size, MD5, timestamps,
 * bytes sent and error text on that context. Failures come back as negative codes, and outer
 * layers shift inner codes (status - 1000, status - 10000) so the failing layer can be told from
 * the number.
 */
package com.im.imlogic.uploader;

import android.text.TextUtils;

import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpConnection;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.LVIMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class IMUploaderHelper {

	//==================================================================================================
	/** 上传服务器定义 */
	public static final String[] IM_UPLOAD_SERVICE_TYPES = {
		"log",
	    "chatroom",
	    "private",
	    "group",
	    "crashes",
	};
	/**
	 * Indexes into IM_UPLOAD_SERVICE_TYPES; MAX (5) equals the array length and is the exclusive
	 * bound checked in uploadFileToAS3, so a new service needs both an array entry and a larger
	 * MAX.
	 */
	public static final int IM_UPLOAD_SERVICE_LOG 		    = 0;
	public static final int IM_UPLOAD_SERVICE_CHATROOM 	    = 1;
	public static final int IM_UPLOAD_SERVICE_PRIVATE 	    = 2;
	public static final int IM_UPLOAD_SERVICE_GROUP		    = 3;
	public static final int IM_UPLOAD_SERVICE_CRASHES		= 4;
	public static final int IM_UPLOAD_SERVICE_MAX 	        = 5;
	
	/** 上传文件类型定义 */
	public static final String[] IM_UPLOAD_FILE_TYPES = {
		"log",
		"picture",
		"audio",
		"video",
		"jnidump",
	};
	/**
	 * Indexes into IM_UPLOAD_FILE_TYPES; the chosen string becomes mFileType, which is sent as
	 * fType and is also the key passed to getFileBasePath for cache folders.
	 */
	public static final int IM_UPLOAD_FILE_LOG               = 0;
	public static final int IM_UPLOAD_FILE_PICTURE           = 1;
	public static final int IM_UPLOAD_FILE_AUDIO             = 2;
	public static final int IM_UPLOAD_FILE_VIDEO             = 3;
	public static final int IM_UPLOAD_FILE_JNIDUMP           = 4;
	public static final int IM_UPLOAD_FILE_MAX               = 5;
	
	/** 上传图片文件质量、尺寸限制 */
	public static final int IM_UPLOAD_IMAGE_QUALITY_LIMIT = 70;
	public static final int IM_UPLOAD_IMAGE_WIDTH_LIMIT  = 1024;
	public static final int IM_UPLOAD_IMAGE_HEIGHT_LIMIT = 1024;
	
	/** 远程连接超时（毫秒） */
	public static final int IM_AMAZON_S3_CONNECT_TIMEOUT = 15000;
	/**
	 * Used by transmitToS3 for the PUT connection: 15 s to connect, 120 s to read.
	 */
	public static final int IM_AMAZON_S3_READ_TIMEOUT    = 120000;
	
	//==================================================================================================
	/** 移除所有文件缓存 */
	public static void removeAllUploaderTempFiles() {
		/** 文件夹路径有效则删除其内容 */
		String path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_PICTURE]);
		// Only the picture, audio and video cache folders are cleared; the log and jnidump folders
		// are left alone, and an empty path is skipped.
		if(!TextUtils.isEmpty(path)) {
			IMBaseHelper.removeDirectory(path, false);
		}
		path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_AUDIO]);
		if(!TextUtils.isEmpty(path)) {
			IMBaseHelper.removeDirectory(path, false);
		}
		path = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_VIDEO]);
		if(!TextUtils.isEmpty(path)) {
			IMBaseHelper.removeDirectory(path, false);
		}
	}
	
	/** 图片尺寸过大或者文件过大，则进行尺寸缩小操作 */
	public static int zoomAndClipImageFile(IMUploaderContext context, int wLimit, int hLimit, int qLimit) {
		/** 非法上传请求 */
		if(null == context || context.invalid()) {
			// Return codes: -1 invalid context, -2 no cache folder, -3 resize failed, -4 MD5 of
			// the result could not be computed, 0 success.
			return -1;
		}
		/** 获取缓存文件夹 */
		String dirpath = IMBaseHelper.getInstance().getFileBasePath(context.mFileType);
		if(null == dirpath || dirpath.isEmpty()) {
			return -2;
		}
		/** 构造压缩后文件的路径、名称 */
		String tagPath = dirpath + "/" + context.mLocalFileMD5;
		/** 进行文件的压缩、剪切 */
		if(0 != IMBitmapHelper.zoomAndClipImageFile(context.mLocalFileName, tagPath, wLimit, hLimit, qLimit)) {
			// The resized copy goes into the cache folder for the file type and is named by the
			// source file's MD5, so two uploads of identical content target the same path.
			return -3;
		}
		/** 重新计算文件标识 */
		context.mDeleteOnDone = true;
		// From here the context refers to the resized copy, and its MD5 replaces the source's;
		// mDeleteOnDone is already set when the -4 path returns.
		context.mLocalFileName = tagPath;
		context.mLocalFileMD5 = IMHttpHelper.getFileMD5(tagPath);
		if(null == context.mLocalFileMD5 || context.mLocalFileMD5.isEmpty()) {
			return -4;
		}
		return 0;
	}
	
	/** 组装查询上传Token的请求参数 */
	public static Map<String, String> makeQueryUploadTokenParams(IMUploaderContext context) {
		/** 非法上传请求 */
		if(null == context || context.invalid()) {
			// A null result (invalid context, missing or non-regular file, zero size, MD5 failure)
			// is turned into -4 by queryUploadToken.
			return null;
		}
		/** 本地文件制定名称，非法则直接返回 */
		File file = new File(context.mLocalFileName);
		if(null == file || !file.exists() || !file.isFile()) {
			return null;
		}
		/** 文件大小 */
		context.mFileSize = file.length();
		// mFileSize is stored here and later compared with the file length in transmitFileToS3
		// (mismatch gives -5) and used as the loop bound in transmitStreamToS3, so the file must
		// stay unchanged until the upload ends.
		if(context.mFileSize <= 0) {
			return null;
		}
		/** 获取请求公共字段 */
		Map<String, String> params = IMBaseHelper.getInstance().getHttpCommonParams();
		// The metadata fields below are added on top of whatever common fields exist; without any,
		// a new map holds them.
		if (null == params) {
			params = new HashMap<String, String>();
		}
		/** 请求必要字段：本地依赖 */
		if(null == context.mLocalFileMD5 || context.mLocalFileMD5.isEmpty()) {
			// Computed only when the caller has not set it; uploadFileToAS3 always sets it first,
			// so this branch matters for other callers.
			context.mLocalFileMD5 = IMHttpHelper.getFileMD5(context.mLocalFileName);
			if(null == context.mLocalFileMD5 || context.mLocalFileMD5.isEmpty()) {
				return null;
			}
		}
		// Concatenating with "" turns each value into text, so a null field is sent as the string
		// "null".
		params.put("userId",   context.mUserID + "");
		params.put("appId",    context.mAppID + "");
		params.put("fService", context.mServiceName + "");
		params.put("fType",    context.mFileType + "");
		params.put("fSuffix",  context.mFileSuffix + "");
		params.put("fSize",    context.mFileSize + "");
		params.put("fMd5",     context.mLocalFileMD5 + "");
		return params;
	}
	
	/**
	 * Returns -1 for an invalid context, -3 without a client, -4 when the parameters cannot be
	 * built, status - 1000 when post reports an error (post returning -2 gives -1002), else 0; the
	 * token itself arrives only through tokenListener, and config may be null as uploadFileToAS3
	 * passes it.
	 */
	public static int queryUploadToken(IMHttpConfig config, final IMUploaderContext context, final IMUploadTokenListener tokenListener) {
		/** 上传请求非法 */
		if(null == context || context.invalid()) {
			return -1;
		}
		/** IMHttpClient错误 */
		IMHttpClient client = IMHttpClient.getInstance();
		if(null == client) {
			return -3;
		}
		/** 组装UploadToken请求 */
		Map<String, String> params = makeQueryUploadTokenParams(context);
		if(null == params) {
			return -4;
		}
		IMHttpRequest request = new IMHttpRequest(config);
		request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, IMBaseHelper.getInstance().getQueryUploadTokenS3URL());
		request.putParams(params);
		/** 发起POST请求 */
		int status = client.post(request, null, new IMHttpClient.CMHttpEventListener() {
			@Override
			public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
				/** 处理响应回调结果 */
				if(null == tokenListener) {
					// With no listener the response is dropped.
					return;
				}
				/** 解析响应结果 */
				if(null == response) {
					// Callback error codes are separate from the return value: -2000 no response,
					// -2001 empty body, -2002 body not parsed as IMUploadTokenModel; the failure
					// handler below uses -1000 with a response and -1001 without.
					tokenListener.onIMUploadTokenFailed(
						-2000, 
						"QUERY-UPLOAD-TOKEN-FAILED",
						0, null);
					return;
				}
				/** 解析响应数据 */
				String json = response.getStringContent();
				if(null == json || json.isEmpty()) {
					tokenListener.onIMUploadTokenFailed(
						-2001, 
						"QUERY-UPLOAD-TOKEN-FAILED",
						response.mResponseCode, 
						response.mResponseMessage);
					return;
				}
				/** JSON MODEL模型转换 */
				IMUploadTokenModel model = IMJsonHelper.modelFromJson(json, IMUploadTokenModel.class);
				if(null == model) {
					tokenListener.onIMUploadTokenFailed(
						-2002, 
						"QUERY-UPLOAD-TOKEN-FAILED",
						response.mResponseCode, 
						response.mResponseMessage);
					return;
				}
				/** 请求回调成功 */
				tokenListener.onIMUploadTokenQuerySuccessed(model);
			}
			@Override
			public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
				if(null == tokenListener) {
					return;
				}
				if(null != response) {
					tokenListener.onIMUploadTokenFailed(
						-1000,
						"QUERY-UPLOAD-TOKEN-FAILED", 
						response.mResponseCode, 
						response.mResponseMessage);
				} else {
					tokenListener.onIMUploadTokenFailed(
						-1001,
						"QUERY-UPLOAD-TOKEN-FAILED",
						0, null);
				}
			}
		});
		if(0 != status) {
			return status - 1000;
		}
		return 0;
	}
	
	//==================================================================================================
	/** 通过IMUploadListener进行回调 */
	public static int uploadUserLogToAS3(String localFileUri, IMUploadListener listener) {
		/** upload user.log to as3 */
		return uploadFileToAS3(IM_UPLOAD_SERVICE_LOG, IM_UPLOAD_FILE_LOG, "zip", localFileUri, listener);
	}
	
	/**
	 * The wrappers fix file type and suffix: logs as "zip" under the log service, native crashes
	 * as "dmp" under crashes; the picture ("jpg") and audio ("amr") wrappers let the caller choose
	 * the service.
	 */
	public static int uploadJniCrashFileToAS3(String localFileUri, IMUploadListener listener) {
		/** upload jnicrash to as3 */
		return uploadFileToAS3(IM_UPLOAD_SERVICE_CRASHES, IM_UPLOAD_FILE_JNIDUMP, "dmp", localFileUri, listener);
	}
	
	public static int uploadImageFileToAS3(int service, String localFileUri, IMUploadListener listener) {
		/** upload picture to as3 */
		return uploadFileToAS3(service, IM_UPLOAD_FILE_PICTURE, "jpg", localFileUri, listener);
	}
	
	public static int uploadAudioFileToAS3(int service, String localFileUri, IMUploadListener listener) {
		/** upload audio to as3 */
		return uploadFileToAS3(service, IM_UPLOAD_FILE_AUDIO, "amr", localFileUri, listener);
	}
	
	/** upload file to as3 */
	public static int uploadFileToAS3(int serviceIndex, int fileTypeIndex, String fileSuffix, String localFileUri, final IMUploadListener listener) {
		/** 非法服务索引 */
		if(serviceIndex < 0 || serviceIndex >= IM_UPLOAD_SERVICE_MAX) {
			// Returns -1 to -7 for bad arguments or config, -10 for an invalid context, -20 when
			// the token request could not be sent, and 0 once it was sent; the upload result
			// itself reaches the caller only through the listener held in the context.
			return -1;
		}
		/** 非法文件索引 */
		if(fileTypeIndex < 0 || fileTypeIndex >= IM_UPLOAD_FILE_MAX) {
			return -2;
		}
		/** 非法文件后缀 */
		if(null == fileSuffix || fileSuffix.isEmpty()) {
			return -3;
		}
		/** 非法本地文件标识 */
		if(null == localFileUri || localFileUri.isEmpty()) {
			return -4;
		}
		/** 非法会话配置 */
		IMConfig config = LVIMSDK.sharedInstance().getConfig();
		if(null == config || config.invalid()) {
			return -5;
		}
		/** 构造上传请求 */
		final IMUploaderContext uploadContext = new IMUploaderContext();
		// The listener is kept on the context so callbackSuccessed, callbackFailed and
		// callbackProgress can reach the caller later.
		uploadContext.mUserID = config.mAppUserID;
		uploadContext.mAppID = IMBaseHelper.getInstance().getAppID();
		uploadContext.mAppKey = IMBaseHelper.getInstance().getAppKEY();
		uploadContext.mServiceName = IM_UPLOAD_SERVICE_TYPES[serviceIndex];
		uploadContext.mFileType = IM_UPLOAD_FILE_TYPES[fileTypeIndex];
		uploadContext.mFileSuffix = fileSuffix;
		uploadContext.mListener = listener;
		uploadContext.mBeginQueryTokenTimestamp = System.currentTimeMillis();
		/** URI转化为文件本地路径 */
		try {
			URI uri = new URI(localFileUri);
			uploadContext.mLocalFileName = uri.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		/** 非法本地文件路径 */
		if(null == uploadContext.mLocalFileName || uploadContext.mLocalFileName.isEmpty()) {
			return -6;
		}
		// The MD5 is computed before the token query because it is one of the request's required
		// fields.
		uploadContext.mLocalFileMD5 = IMHttpHelper.getFileMD5(uploadContext.mLocalFileName);
		if(null == uploadContext.mLocalFileMD5 || uploadContext.mLocalFileMD5.isEmpty()) {
			return -7;
		}
		/** 请求上传 */
		if(uploadContext.invalid()) {
			return -10;
		}
		int status = queryUploadToken(null, uploadContext, new IMUploadTokenListener() {
			@Override
			public void onIMUploadTokenQuerySuccessed(Object response) {
				// The transfer runs synchronously inside this callback, and the timestamps bracket
				// the token phase and the transfer phase separately.
				uploadContext.mEndQueryTokenTimestamp = System.currentTimeMillis();
				/** QUERY-UPLOAD-TOKEN ok */
				IMUploadTokenModel model = (IMUploadTokenModel) response;
				uploadContext.mUploadModel = model;
				if(null == model || model.invalid()) {
					uploadContext.callbackFailed(
						-1000,
						"AS3-TOKEN-MODEL-INVALID",
						0, null);
					return;
				}
				/** 进行上传 */
				uploadContext.mBeginUploadTimestamp = System.currentTimeMillis();
				int transmitStatus = transmitToS3(uploadContext);
				uploadContext.mEndUploadTimestamp = System.currentTimeMillis();
				if(0 != transmitStatus) {
					// transmitToS3's code is passed through as the error, with the recorded
					// exception text appended to the message.
					uploadContext.callbackFailed(transmitStatus,
						"AS3-UPLOAD-FAILED " + uploadContext.mTransmitError,
						0, null);
					return;
				}
				/** file upload to as3 ok */
				uploadContext.callbackSuccessed();
			}
			@Override
			public void onIMUploadTokenFailed(int error, String msg, int code, String message) {
				uploadContext.callbackFailed(error, msg, code, message);
			}
		});
		/** query-upload-token request failed */
		if(0 != status) {
			// Both end timestamps are set so the durations are defined even though no request went
			// out; the caller learns of this through -20.
			uploadContext.mEndQueryTokenTimestamp = System.currentTimeMillis();
			uploadContext.mEndUploadTimestamp = System.currentTimeMillis();
			return -20;
		}
		return 0;
	}
	
	//==================================================================================================
	/** transmit to file server */
	public static int transmitToS3(IMUploaderContext context) {
		/** 非法源文件 */
		if(null == context || context.invalid()) {
			return -1;
		}
		/** 非法模型数据 */
		IMUploadTokenModel model = context.mUploadModel;
		if(null == model) {
			return -2;
		}
		/** 上传数据 */
		IMUploadTokenModel.IMUploadTokenDataModel dataModel = model.data;
		if(null == dataModel || dataModel.invalid()) {
			return -3;
		}
		/** initialize http connection */
		IMHttpConnection httpConn = new IMHttpConnection();
		// The file is sent with PUT to the URL given in the token data, using the timeouts above.
		int status = httpConn.initialize("PUT", dataModel.ful, 
				IM_AMAZON_S3_CONNECT_TIMEOUT, IM_AMAZON_S3_READ_TIMEOUT, true);
		if(0 != status) {
			/** 连接初始化失败 */
			context.mTransmitError = "INITIALIZE_CONN_FAILED " + status;
			httpConn.release();
			// Every exit after initialize releases httpConn, including this failure path.
			return -10;
		}
		HttpURLConnection connection = (HttpURLConnection)httpConn.getConnection();
		if(null == connection) {
			/** 连接未初始化成功 */
			httpConn.release();
			return -11;
		}
		/** 开始数据传输传送 */
		context.mBeginUploadDataTimestamp = System.currentTimeMillis();
		// transmitFileToS3 codes are shifted by 10000, so its -30 comes back as -10030.
		status = transmitFileToS3(connection, context);
		if(0 != status) {
			/** 流数据读写错误、异常等 */
			httpConn.release();
			return status - 10000;
		}
		/** 根据服务器响应判断上传文件服务器结果 */
		int code = 0;
		try {
			code = connection.getResponseCode();
		} catch (IOException e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Exception e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Throwable e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		}
		context.mEndUploadDataTimestamp = System.currentTimeMillis();
		httpConn.release();
		/** 不等于200为失败 */
		if(HttpURLConnection.HTTP_OK != code) {
			return -20;
		}
		/** file upload success */
		return 0;
	}
	
	/** 上传文件 */
	public static int transmitFileToS3(URLConnection connection, IMUploaderContext context) {
		/** 底层连接非法 */
		if(null == connection) {
			return -1;
		}
		/** 非法源数据 */
		if(null == context || context.invalid()) {
			return -2;
		}
		/** 文件为空文件 */
		if(context.mFileSize <= 0) {
			// An empty file counts as success with nothing written, although
			// makeQueryUploadTokenParams already rejects zero-size files in the normal flow.
			return 0;
		}
		/** 获取源文件 */
		File file = new File(context.mLocalFileName);
		if(null == file || !file.exists() || !file.isFile()) {
			return -4;
		}
		/** 文件大小不一致 */
		if(context.mFileSize != file.length()) {
			// This catches a file that changed size after the token query recorded mFileSize.
			return -5;
		}
		/** 本地输入流  */
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Exception e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Throwable e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		}
		// When the file cannot be opened, the exception text is kept on the context and the method
		// returns -10.
		if(null == inputStream) {
			return -10;
		}
		/** 网络输出流 */
		OutputStream outputStream = null;
		try {
			outputStream = connection.getOutputStream();
		} catch (IOException e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Exception e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		} catch (Throwable e) {
			context.mTransmitError = e.toString();
			e.printStackTrace();
		}
		if(null == outputStream) {
			try {
				// The input stream is closed before returning so the file handle is not left open
				// when no output stream is available.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return -20;
		}
		/** 远程传输：流读写操作 */
		int status = transmitStreamToS3(inputStream, outputStream, context);
		/** 输入流资源结束 */
		try {
			// Both streams are closed whatever the transfer result, and the status is checked only
			// afterwards.
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		/** 输出流资源结束 */
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		/** 远程传输操作结果 */
		if(0 != status) {
			// Every inner failure code from transmitStreamToS3 is reduced to -30 here.
			return -30;
		}
		return 0;
	}
	
	/** 远程流读写 */
	public static int transmitStreamToS3(InputStream inputStream, OutputStream outputStream, IMUploaderContext context) {
		/** 非法源流 */
		if(null == inputStream || null == outputStream) {
			return -1;
		}
		/** 非法源数据 */
		if(null == context || context.invalid()) {
			return -2;
		}
		/** 文件为空文件 */
		if(context.mFileSize <= 0) {
			return 0;
		}
		/** 进行本地流数据读取并进行远程流的传输 */
		int amount = 0;
		context.mCompleted = 0;
		// For a 150,000-byte file with full reads, the loop writes 65,536, 65,536 and then 18,928
		// bytes, calling callbackProgress after each of the three writes.
		byte[] buffer = new byte[1<<16]; //64K
		while(context.mCompleted < context.mFileSize) {
			try {
				amount = inputStream.read(buffer);
				// End of stream before mFileSize bytes ends the loop early, and isCompleted() then
				// decides; a zero-byte read is retried without a progress call.
				if(-1 == amount) {
					break;
				}
				if(0 == amount) {
					continue;
				}
				outputStream.write(buffer, 0, amount);
			} catch (IOException e) {
				context.mTransmitError = e.toString();
				e.printStackTrace(); 
				// Any exception stops the loop with its text kept on the context, and the result
				// then rests on isCompleted().
				break;
			} catch (Exception e) {
				context.mTransmitError = e.toString();
				e.printStackTrace(); 
				break;
			} catch (Throwable e) {
				context.mTransmitError = e.toString();
				e.printStackTrace();
				break;
			}
			// mCompleted grows only after a write returns, so it counts bytes handed to the output
			// stream.
			context.mCompleted += amount;
			/** 进度回调 */
			context.callbackProgress();
		}
		if(!context.isCompleted()) {
			return -10;
		}
		/** success done */
		return 0;
	}

	//==================================================================================================
}

/*
 * Collects uploaded files through a Spring MultipartResolver. It resolves the request, walks every
 * file field's list, skips zero-byte entries, validates name, size and extension against the allow
 * list, and turns each accepted file into a FileInfo holding its open input stream. On the first
 * validation failure, closeFileInfos is called on the files gathered so far before the exception
 * propagates. A file whose FileInfo cannot be built is logged and left out rather than failing the
 * request. The returned FileInfo streams stay open for whoever receives the list.
 */
package cn.lorriren.safe.support.upload.multipart;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.upload.AbstractUploadParser;
import cn.lorriren.safe.support.upload.FileInfo;
import cn.lorriren.safe.support.upload.FileValidator;
import cn.lorriren.safe.support.upload.UploadProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;

/**
 * 基于Spring MVC的MultipartResolver解析上传文件
 */
public class MultipartResolverUploadParser extends AbstractUploadParser {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MultipartResolver multipartResolver;

	public MultipartResolverUploadParser(final MultipartResolver multipartResolver,
			HttpRequestMatcher httpRequestMatcher, UploadProperties uploadProperties,
			List<FileValidator> fileValidators) {
		super(httpRequestMatcher, uploadProperties, fileValidators);
		this.multipartResolver = multipartResolver;
	}

	@Override
	protected List<FileInfo> parseUploads(HttpServletRequest request, List<String> allowExtensionList)
			throws SafeHandlerException {
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		FileInfo tmpInfo = null;
		MultipartHttpServletRequest multiRequest = multipartResolver.resolveMultipart(request);

		Map<String, List<MultipartFile>> fileMap = multiRequest.getMultiFileMap();

		// 遍历file
		for (Map.Entry<String, List<MultipartFile>> fileEntry : fileMap.entrySet()) {
			String inputName = fileEntry.getKey();
			List<MultipartFile> files = fileEntry.getValue();

			// -1 in the log marks a field whose file list is null.
			logger.debug(String.format("正在解析file表单项,inputName:%s,文件个数:%s", inputName, files == null ? -1 : files.size()));

			// 处理每一个file的表单元素
			for (MultipartFile multipartFile : files) {
				// 如果文件size为0，那就是空表单项，直接略过

				if (multipartFile != null && multipartFile.getSize() == 0) {
					continue;
				}

				// 对文件进行各种验证，不通过时关闭已打开的文件流
				try {
					// Files collected before this one already hold open streams, so they are
					// closed before the rejection propagates.
					validateFile(multipartFile, allowExtensionList);
				} catch (SafeHandlerException e) {
					closeFileInfos(fileInfos);
					throw e;
				}

				// Built only after validation, so a rejected file never has its stream opened; a
				// null result is left out of the list, with its error already logged.
				tmpInfo = buildFromMultipart(multipartFile);
				if (tmpInfo != null) {
					fileInfos.add(tmpInfo);
				}

			}
		}
		return fileInfos;
	}

	/**
	 * Checks run in order: blank name, name longer than 254 characters, size above
	 * maxFileByteSize, then an extension not in the allow list; the first failure throws. The
	 * extension match ignores case, and an empty allow list matches nothing, so every file is then
	 * rejected.
	 */
	private void validateFile(MultipartFile multipartFile, List<String> allowExtensionList) throws SafeHandlerException {
		String originalFileName = multipartFile.getOriginalFilename();
		if (StringUtils.isBlank(originalFileName)) {
			throw new SafeHandlerException(null, String.format("文件（%s）名称为空", originalFileName));
		}
		if (StringUtils.length(originalFileName) > 254) {
			throw new SafeHandlerException(null, String.format("文件（%s）名称过长", originalFileName));
		}
		if (multipartFile.getSize() > uploadProperties.getMaxFileByteSize()) {
			throw new SafeHandlerException(null,
					String.format("文件（%s）大小不允许超过（%s）", originalFileName, uploadProperties.getMaxFileSize()));
		}
		if (!StringUtils.equalsAnyIgnoreCase(getMimeTypeAndExtension(originalFileName)[1],
				allowExtensionList.toArray(new String[allowExtensionList.size()]))) {
			throw new SafeHandlerException(null, String.format("文件（%s）的后缀在白明单中不存在", originalFileName));
		}
	}

	/**
	 * Opens the input stream as the last step, so an earlier failure leaves nothing to close; on
	 * any exception the stream is closed if it was set, the error is logged and null is returned.
	 */
	private FileInfo buildFromMultipart(MultipartFile multipartFile) {
		FileInfo fileInfo = null;
		try {
			String originalFileName = multipartFile.getOriginalFilename();
			String[] mimeTypeAndExtn = getMimeTypeAndExtension(originalFileName);
			fileInfo = new FileInfo();
			fileInfo.setName(originalFileName);
			fileInfo.setMimeType(mimeTypeAndExtn[0]);
			fileInfo.setExtension(mimeTypeAndExtn[1]);
			fileInfo.setSize(multipartFile.getSize());
			fileInfo.setContent(multipartFile.getInputStream());
			return fileInfo;
		} catch (Exception ex) {
			try {
				if (fileInfo != null && fileInfo.getContent() != null) {
					fileInfo.getContent().close();
				}
			} catch (IOException e) {
			}
			logger.error("构建文件信息异常", ex);
			return null;
		}
	}
}

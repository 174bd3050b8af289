/*
 * Checks every file uploaded in a request. check takes the allowed and trusted extension lists
 * from the first custom rule whose URI matches the request, or else from the global settings. It
 * passes the allowed list to the subclass's parseUploads, which extracts the files. Each file's
 * bytes are read once. For extensions that are not trusted, every validator that claims the
 * extension checks a fresh stream over those bytes, and then the optional virus scan runs on the
 * same bytes.
 */
package cn.lorriren.safe.support.upload;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.upload.clamav.ClamavProperties;
import cn.lorriren.safe.support.upload.clamav.ClamavScanner;

import com.diluv.clamchowder.ScanResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * 文件上传检查：选择规则、解析文件、按扩展名校验内容、病毒扫描
 */
public abstract class AbstractUploadParser implements FileUploadChecker {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected final HttpRequestMatcher httpRequestMatcher;

	/** 上传限制，即构造时传入的上传配置 */
	protected final UploadProperties uploadProperties;

	protected final List<FileValidator> fileValidators;

	public AbstractUploadParser(HttpRequestMatcher httpRequestMatcher, UploadProperties uploadProperties,
			List<FileValidator> fileValidators) {
		this.httpRequestMatcher = httpRequestMatcher;
		this.uploadProperties = uploadProperties;
		this.fileValidators = fileValidators;
	}

	/**
	 * 解析请求中的文件，扩展名不在白名单中时抛出异常
	 */
	protected abstract List<FileInfo> parseUploads(HttpServletRequest request, List<String> allowExtensionList)
			throws SafeHandlerException;

	@Override
	public void check(HttpServletRequest request) throws SafeHandlerException {
		// 第一条URI匹配的自定义规则优先，否则使用全局规则
		String allowed = uploadProperties.getAllowed();
		String trust = uploadProperties.getTrust();
		for (UploadCustomerProperties customer : uploadProperties.getCustomer()) {
			if (StringUtils.isNotBlank(customer.getUri()) && httpRequestMatcher.match(customer.getUri(), request)) {
				allowed = customer.getAllowed();
				trust = customer.getTrust();
				break;
			}
		}
		// Both lists are "|"-separated, e.g. "jpg|png" gives [jpg, png], and a null setting
		// becomes an empty array, so a null allowed setting reaches parseUploads as an empty list.
		String[] trustExtensions = StringUtils.split(StringUtils.defaultString(trust), "|");
		List<FileInfo> fileInfos = parseUploads(request, Arrays.asList(StringUtils.split(StringUtils.defaultString(allowed), "|")));
		// A null list means there is nothing to check.
		if (fileInfos == null) {
			return;
		}
		try {
			for (FileInfo fileInfo : fileInfos) {
				// 校验器读取后会关闭流，每次使用都重新提供内容
				byte[] content = IOUtils.toByteArray(fileInfo.getContent());
				// Trusted extensions match case-insensitively and skip the content checks, but
				// they are still scanned for viruses.
				if (!StringUtils.equalsAnyIgnoreCase(fileInfo.getExtension(), trustExtensions)) {
					for (FileValidator validator : fileValidators) {
						// Every matching validator runs, not only the first, and the first one
						// that fails rejects the file.
						if (validator.matchExtension(fileInfo)) {
							fileInfo.setContent(new ByteArrayInputStream(content));
							if (!validator.verifyContent(fileInfo)) {
								throw new SafeHandlerException(null, String.format("文件（%s）的内容与类型不符", fileInfo.getName()));
							}
						}
					}
				}
				scan(fileInfo, content);
			}
		} catch (IOException e) {
			throw new SafeHandlerException(null, String.format("文件读取异常：%s", e.getMessage()), e);
		} finally {
			// Also closes the streams of files the loop had not reached when an exception stopped
			// it.
			closeFileInfos(fileInfos);
		}
	}

	/**
	 * 开启病毒扫描时扫描文件内容
	 */
	private void scan(FileInfo fileInfo, byte[] content) throws SafeHandlerException {
		ClamavProperties clamav = uploadProperties.getClamav();
		if (!clamav.isEnabled()) {
			return;
		}
		// Init runs for each file with the current address and timeout; if the engine is not
		// available, the file passes with only a warning.
		ClamavScanner.init(clamav.getAddress(), clamav.getTimeout());
		if (!ClamavScanner.isAvailable()) {
			logger.warn("Clam杀毒引擎不可用，跳过病毒扫描");
			return;
		}
		ScanResult result = ClamavScanner.scan(new ByteArrayInputStream(content));
		// Only FOUND rejects the file; an ERROR result lets it through.
		if (result.getStatus() == ScanResult.Status.FOUND) {
			throw new SafeHandlerException(null, String.format("文件（%s）含有病毒（%s）", fileInfo.getName(), result.getFound()));
		}
	}

	/**
	 * @return [MIME类型, 扩展名]，如a.tar.gz的扩展名为tar.gz
	 */
	protected String[] getMimeTypeAndExtension(String fileName) {
		// For "a.tar.gz", getExtension gives "gz" and the base name "a.tar" ends in ".tar", so the
		// extension becomes "tar.gz"; a name without a dot gives an empty extension.
		String extension = FilenameUtils.getExtension(fileName);
		if (StringUtils.endsWithIgnoreCase(FilenameUtils.getBaseName(fileName), ".tar")) {
			extension = "tar." + extension;
		}
		// The MIME type is guessed from the name alone, and an unknown name gives
		// application/octet-stream.
		String mimeType = MediaTypeFactory.getMediaType(StringUtils.defaultString(fileName))
				.orElse(MediaType.APPLICATION_OCTET_STREAM).toString();
		return new String[] {mimeType, extension.toLowerCase(Locale.ROOT)};
	}

	protected void closeFileInfos(List<FileInfo> fileInfos) {
		if (fileInfos == null) {
			return;
		}
		for (FileInfo fileInfo : fileInfos) {
			// closeQuietly ignores close failures, so every stream gets its turn.
			IOUtils.closeQuietly(fileInfo.getContent());
		}
	}
}

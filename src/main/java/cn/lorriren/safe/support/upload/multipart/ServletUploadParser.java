/*
 * Collects uploaded files either through Servlet 3 Parts or through commons-fileupload streaming,
 * chosen by the servlet context's major version. Both paths build a FileInfo per file item and
 * throw SafeHandlerException when an extension is not in the allow list. On an I/O or parsing
 * failure they close the contents gathered so far and return null instead of a list. The
 * fileupload path buffers each file in memory because an item's stream ends when the iterator
 * advances, while the Parts path keeps each part's own input stream open for the receiver of the
 * list.
 */
package cn.lorriren.safe.support.upload.multipart;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.upload.AbstractUploadParser;
import cn.lorriren.safe.support.upload.FileInfo;
import cn.lorriren.safe.support.upload.FileValidator;
import cn.lorriren.safe.support.upload.UploadProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件解析器
 * <ol>
 * <li>Servlet容器主版本为3时，使用Servlet 3.0的Part解析请求中的文件</li>
 * <li>其他版本使用fileupload库解析文件</li>
 * </ol>
 *
 */
public class ServletUploadParser extends AbstractUploadParser {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public ServletUploadParser(HttpRequestMatcher httpRequestMatcher, UploadProperties uploadProperties,
			List<FileValidator> fileValidators) {
		super(httpRequestMatcher, uploadProperties, fileValidators);
	}

	@Override
	protected List<FileInfo> parseUploads(HttpServletRequest request, List<String> allowExtensionList)
			throws SafeHandlerException {
		ServletContext context = request.getServletContext();
		// Only major version 3 uses Parts; a container reporting major version 4, or a null
		// context, goes to fileupload.
		if (context != null && context.getMajorVersion() == 3) {
			return parseWithServletParts(request, allowExtensionList);
		} else {
			return parseWithFileUpload(request, allowExtensionList);
		}
	}

	@SuppressWarnings("unchecked")
	protected List<FileInfo> parseWithFileUpload(HttpServletRequest request, List<String> allowExtensionList)
			throws SafeHandlerException {
		DiskFileItemFactory factory = null;
		ServletFileUpload upload = null;
		FileItemIterator iter = null;
		List<FileInfo> fileInfoList = new ArrayList<>();
		FileInfo fileInfo = null;
		try {
			// setSizeMax caps the whole request and setFileSizeMax caps each file, both in bytes,
			// taken from the upload properties.
			factory = new DiskFileItemFactory();
			upload = new ServletFileUpload(factory);
			upload.setSizeMax(uploadProperties.getMaxRequestByteSize());
			upload.setFileSizeMax(uploadProperties.getMaxFileByteSize());
			upload.setHeaderEncoding("UTF-8");
			iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				// Plain form fields are skipped; only file items become FileInfo entries.
				if (item != null && !item.isFormField()) {
					fileInfo = buildFromStream(item);
					if (fileInfo != null) {
						// The extension is checked before the content is read, so a disallowed
						// file is rejected without buffering it.
						if (!StringUtils.equalsAnyIgnoreCase(getMimeTypeAndExtension(fileInfo.getName())[1],
								allowExtensionList.toArray(new String[allowExtensionList.size()]))) {
							throw new SafeHandlerException(null, String.format("文件（%s）的后缀在白明单中不存在", fileInfo.getName()));
						}
						if (fileInfo.getSize() > uploadProperties.getMaxFileByteSize()) {
							throw new SafeHandlerException(null,
									String.format("文件大小超过%dMB", uploadProperties.getMaxRequestByteSize() / 1024));
						}
						// The item's stream ends when the iterator moves on, so its content is read
						// now; a failed read rejects the file as the checker's own read would.
						try {
							fileInfo.setContent(new ByteArrayInputStream(IOUtils.toByteArray(fileInfo.getContent())));
						} catch (IOException e) {
							throw new SafeHandlerException(null, String.format("文件读取异常：%s", e.getMessage()), e);
						}
						fileInfoList.add(fileInfo);
					}
				}
			}
		} catch (FileUploadException e) {
			e.printStackTrace();
			closeFileInfos(fileInfoList);
			logger.error("获取文件信息列表异常", e);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			closeFileInfos(fileInfoList);
			logger.error("获取文件信息列表异常", e);
			return null;
		}
		return fileInfoList;
	}

	/**
	 * Unlike the fileupload path, each FileInfo keeps the part's own input stream open, so closing
	 * it is left to whoever receives the list.
	 */
	protected List<FileInfo> parseWithServletParts(HttpServletRequest request, List<String> allowExtensionList)
			throws SafeHandlerException {
		Collection<Part> parts = null;
		List<FileInfo> fileInfoList = new ArrayList<>();
		FileInfo fileInfo = null;
		try {
			parts = request.getParts();
			// No parts gives null rather than an empty list.
			if (parts == null || parts.size() <= 0) {
				return null;
			}
			for (Part part : parts) {
				// Parts without a Content-Type, normally plain form fields, are skipped.
				if (part == null || StringUtils.isBlank(part.getContentType())) {
					continue;
				}
				fileInfo = buildFromPart(part);
				if (fileInfo != null) {
					if (!StringUtils.equalsAnyIgnoreCase(getMimeTypeAndExtension(fileInfo.getName())[1],
							allowExtensionList.toArray(new String[allowExtensionList.size()]))) {
						// Both the collected streams and the current part's stream are closed
						// before throwing.
						closeFileInfos(fileInfoList);
						IOUtils.closeQuietly(fileInfo.getContent());
						throw new SafeHandlerException(null, String.format("文件（%s）的后缀在白明单中不存在", fileInfo.getName()));
					}
					// Size comes from part.getSize, and the limit is inclusive: with a limit of
					// 1048576, a 1048576-byte part passes and a 1048577-byte part is rejected.
					if (fileInfo.getSize() > uploadProperties.getMaxFileByteSize()) {
						closeFileInfos(fileInfoList);
						IOUtils.closeQuietly(fileInfo.getContent());
						throw new SafeHandlerException(null,
								String.format("文件大小超过%dMB", uploadProperties.getMaxRequestByteSize() / 1024));
					}
					fileInfoList.add(fileInfo);
				}
			}
		} catch (IOException ex) {
			closeFileInfos(fileInfoList);
			logger.error("获取文件信息列表异常", ex);
			return null;
		} catch (ServletException ex) {
			closeFileInfos(fileInfoList);
			logger.error("获取文件信息列表异常", ex);
			return null;
		}
		return fileInfoList;
	}

	/**
	 * Wraps the item's open stream without reading it, so the size cannot be known yet and is
	 * recorded as 0. The stream stays valid only while the iterator has not advanced, so the caller
	 * reads it before moving on.
	 */
	private FileInfo buildFromStream(FileItemStream item) {
		FileInfo fileInfo = null;
		try {
			if (item == null) {
				return null;
			}
			String fileName = item.getName();
			String[] mimeTypeAndExtn = getMimeTypeAndExtension(fileName);
			fileInfo = new FileInfo();
			fileInfo.setName(fileName);
			fileInfo.setMimeType(mimeTypeAndExtn[0]);
			fileInfo.setExtension(mimeTypeAndExtn[1]);
			fileInfo.setSize(0L);
			// The stream is opened last, so a failure in the earlier steps leaves nothing open.
			fileInfo.setContent(item.openStream());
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

	/**
	 * Reads the submitted file name, size and input stream from the part; on any exception the
	 * stream is closed if it was already set, the error is logged, and null is returned so the
	 * caller skips the part.
	 */
	private FileInfo buildFromPart(Part part) {
		FileInfo fileInfo = null;
		try {
			if (part == null) {
				return null;
			}
			String fileName = part.getSubmittedFileName();
			String[] mimeTypeAndExtn = getMimeTypeAndExtension(fileName);
			fileInfo = new FileInfo();
			fileInfo.setName(fileName);
			fileInfo.setMimeType(mimeTypeAndExtn[0]);
			fileInfo.setExtension(mimeTypeAndExtn[1]);
			fileInfo.setSize(part.getSize());
			fileInfo.setContent(part.getInputStream());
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

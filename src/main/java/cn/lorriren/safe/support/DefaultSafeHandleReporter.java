/*
 * Collects the reports of safety handlers for each thread, then logs and audits them when report
 * is called. Handlers add reports through addSafeHandleReport. report must run afterwards on the
 * same thread, because it reads the thread-local list and then clears it. The text is logged at
 * error level if any entry carries an exception; otherwise it is logged at debug level, and only
 * when debug is enabled. Only entries that carry an exception are sent to the AuditHandle, when
 * one is present.
 */
package cn.lorriren.safe.support;

import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandleReport;
import cn.lorriren.safe.audit.AuditHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * 默认安全检查处理器结果报告器
 *
 */
public class DefaultSafeHandleReporter implements SafeHandleReporter {

	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	/**
	 * The list is created lazily on the first add in each thread.
	 */
	private ThreadLocal<List<SafeHandleReport>> reports = new NamedThreadLocal<List<SafeHandleReport>>("SafeHandleReporter ThreadLocal");

	private final AuditHandle auditHandle;
	

	public DefaultSafeHandleReporter(AuditHandle auditHandle) {
		super();
		this.auditHandle = auditHandle;
	}

	@Override
	public void addSafeHandleReport(SafeHandleReport report) {
		List<SafeHandleReport> list = reports.get();
		if (list == null) {
			list = new ArrayList<>();
			reports.set(list);
		}
		list.add(report);
	}

	@Override
	public void report(StopWatch sw) {
		// 安全检查处理器结果报告
		List<SafeHandleReport> list = reports.get();
		// The list is cleared right after it is read, so a pooled thread starts its next request
		// empty even if logging or auditing below throws.
		reports.remove();
		// 检测处理结果是否存在异常
		boolean hasErrors = hasErrors(list);
		if (hasErrors || LOGGER.isDebugEnabled()) {
			// 构建安全处理器报告界面
			StringBuilder report = buildReport(sw, list);
			if (hasErrors) {
				LOGGER.error(report.toString());
			} else {
				LOGGER.debug(report.toString());
			}
		}
		// 仅异常记录
		if(!CollectionUtils.isEmpty(list) && hasErrors ) {
			list.forEach(action->{
				// Null entries are skipped, and only entries with an exception reach the audit
				// handle.
				if(Optional.ofNullable(action).filter(f->f.hasException()).isPresent()) {
					if(auditHandle != null) {
						auditHandle.sendAudit(action.getRequestPath(), action.getContentType(), action.getContentLength(), action.getRequestMethod(), action.getClientAddress(), action.getHeaders(), action.getAttributes(), action.getHandler().getErrorCode(), action.getException().getMessage(), action.getExtraDescription());
					}
				}
			});
		}
	}

	protected boolean hasErrors(List<SafeHandleReport> list) {
		// A null or empty list counts as having no errors.
		if (!CollectionUtils.isEmpty(list)) {
			return list.stream().filter(f -> f.hasException()).findFirst().isPresent();
		}
		return false;
	}

	protected StringBuilder buildReport(StopWatch sw, List<SafeHandleReport> list) {
		StringBuilder report = new StringBuilder();
		// The stopwatch timings come before the per-handler entries.
		report.append("\n").append(sw.prettyPrint());
		report.append("---------------------- SafeHandleReporter Start -------------------------------\n");
		if (CollectionUtils.isEmpty(list)) {
			report.append("没有安全检查处理器检查请求。\n");
		} else {
			list.forEach(f -> {
				report.append(f.toString()).append("\n");
			});
		}
		report.append("---------------------- SafeHandleReporter End ----------------------------------\n");
		return report;
	}

}

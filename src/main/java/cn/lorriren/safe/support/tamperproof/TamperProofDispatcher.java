package cn.lorriren.safe.support.tamperproof;

import cn.lorriren.safe.SafeHandlerException;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * 防篡改检查调度器
 * 
 */
public class TamperProofDispatcher {

	/**
	 * 检查器列表
	 */
	private final List<TamperProofChecker> checkers;

	/**
	 * 构造器
	 * 
	 * @param checkers
	 *            检查器
	 */
	public TamperProofDispatcher(List<TamperProofChecker> checkers) {
		super();
		// The list is kept by reference and its order decides which checker handles a request.
		this.checkers = checkers;
	}

	/**
	 * 是否支持
	 * 
	 * @param request
	 *            HTTP请求
	 * @return true-支持，false-不支持
	 */
	public boolean supports(HttpServletRequest request) {
		return findChecker(request).isPresent();
	}

	/**
	 * 查找检查器
	 * 
	 * @param request
	 *            HTTP请求
	 * @return 检查器
	 */
	protected Optional<TamperProofChecker> findChecker(HttpServletRequest request) {
		// The first checker whose support returns true wins, so earlier entries shadow later ones.
		return checkers.stream().filter(checker -> {
			return checker.support(request);
		}).findFirst();
	}

	/**
	 * 校验请求签名
	 * 
	 * @param request
	 *            HTTP请求
	 * @throws SafeHandlerException
	 */
	public void check(HttpServletRequest request) throws SafeHandlerException {
		// Throws NoSuchElementException when no checker supports the request; callers are expected
		// to call supports first.
		findChecker(request).get().check(request);
	}
}

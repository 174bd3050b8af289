/*
 * Runs the configured SafeHandler list over each request. execute wraps the request and response
 * through the SafeRequestStrategy. Unless the context marks a safety-configuration request, it
 * times the run with a StopWatch and walks a new HandlerChain. If a handler throws, execute
 * publishes a SafeApplicationEvent and rethrows, and in every case it passes the timing to the
 * SafeHandleReporter. Spring injects the event publisher, which must be present before any handler
 * fails.
 */
package cn.lorriren.safe.support;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestContext;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandler;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.event.SafeApplicationEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.util.StopWatch;

/**
 *  SafeHandlerExecutor
 */
public class SafeHandlerExecutor implements ApplicationEventPublisherAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(SafeHandlerExecutor.class);
	/**
	 * setHandlers and sortHandlers change this list in place, and each HandlerChain reads the same
	 * list instance.
	 */
	private List<SafeHandler> handlers = new ArrayList<>();
	private ApplicationEventPublisher eventPublisher;
	
	private SafeRequestStrategy requestStrategy;
	private SafeHandleReporter  handleReporter;
	
	public SafeHandlerExecutor(SafeRequestStrategy requestStrategy, SafeHandleReporter handleReporter){
		this.requestStrategy = requestStrategy;
		this.handleReporter = handleReporter;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.eventPublisher = applicationEventPublisher;
	}

	public SafeRequestContext execute(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
		SafeRequestContext safeRequestContext = requestStrategy.wrap(request, response);
		if(!safeRequestContext.isSafeConfRequest()){
			StopWatch sw = new StopWatch("SafeHandleReporter");
			sw.start("SafeHandler Execute.");
			// A new chain is created for each request because the chain keeps its own position
			// index.
			HandlerChain chain = new HandlerChain(handlers);
			try {
				runChain(safeRequestContext, chain);
			} catch (SafeHandlerException e) {
				eventPublisher.publishEvent(new SafeApplicationEvent(e, request));
				throw e;
			} finally {
				sw.stop();
				// Runs in finally, so the reporter logs and clears its thread-local reports
				// whether the handlers succeed or fail.
				handleReporter.report(sw);
			}
		} else {
			LOGGER.debug("安全配置页面资源信任：" + request.getRequestURI());
		}
		return safeRequestContext;
    }

    protected void runChain(SafeRequestContext requestContext, HandlerChain chain) throws SafeHandlerException {
    	// Calls doHandle once per handler, and each call advances the chain by one. With handlers
    	// A, B and C, none of which calls the chain, the three calls run A, then B, then C. If A
    	// calls the chain, B runs inside A, the second loop call runs C, and the third call finds
    	// index equal to 3 and returns.
    	handlers.stream().forEach(f->chain.doHandle(requestContext.getRequest(), requestContext.getResponse()));
    }

	public void setHandlers(List<SafeHandler> handlers) {
		// Copies the new handlers into the existing list instead of replacing it, so chains and
		// read-only views still see this list.
		this.handlers.clear();
		this.handlers.addAll(handlers);
	}

	public List<SafeHandler> getHandlers() {
		// A read-only view, so later setHandlers or sortHandlers changes remain visible through
		// it.
		return Collections.unmodifiableList(this.handlers);
	}

	public void sortHandlers(SafeProperties prop) {
		// Orders the handlers by Spring's Ordered interface and @Order, lowest value first.
		AnnotationAwareOrderComparator.sort(handlers);
		for (int i = 0; i < handlers.size(); i++) {
			LOGGER.debug(String.format("拦截器：%s排序号：%d", handlers.get(i).getName(), handlers.get(i).getOrder()));
		}
	}

	static class HandlerChain implements SafeHandler.SafeHanderChain {
		private final List<SafeHandler> handlers;
		private final int size;
		private int index = 0;

		private HandlerChain(List<SafeHandler> handlers) {
			this.handlers = handlers;
			this.size = handlers.size();
		}

		@Override
		public void doHandle(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
			// Once every handler has run, further calls do nothing.
			if (index == size) {
				return;
			}
			// The index is advanced before the handler runs, so a handler that calls back into the
			// chain reaches the next handler rather than itself.
			index += 1;
			handlers.get(index - 1).handle(request, response, this);
		}

	}



}

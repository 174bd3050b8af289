package cn.lorriren.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 接收审计日志（acloud.safe.audit.receive-method=cn.lorriren.example.AuditReceiver.receive）
 */
@Component
public class AuditReceiver {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final List<String> received = new CopyOnWriteArrayList<>();

    public void receive(String json) {
        log.info("收到审计日志：" + json);
        received.add(json);
    }

    public List<String> getReceived() {
        return received;
    }
}

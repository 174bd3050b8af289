CREATE TABLE safe_audit_log (
    id VARCHAR2(32) NOT NULL PRIMARY KEY,
    request_uri VARCHAR2(2048),
    content_type VARCHAR2(255),
    content_length NUMBER(10),
    http_method VARCHAR2(16),
    remote_addr VARCHAR2(128),
    host VARCHAR2(255),
    referer VARCHAR2(2048),
    origin VARCHAR2(255),
    headers CLOB,
    parameters CLOB,
    error_code NUMBER(10),
    error_message CLOB,
    description CLOB,
    create_time TIMESTAMP(3)
)

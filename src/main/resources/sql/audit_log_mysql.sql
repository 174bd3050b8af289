CREATE TABLE safe_audit_log (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    request_uri VARCHAR(2048),
    content_type VARCHAR(255),
    content_length INT,
    http_method VARCHAR(16),
    remote_addr VARCHAR(128),
    host VARCHAR(255),
    referer VARCHAR(2048),
    origin VARCHAR(255),
    headers TEXT,
    parameters TEXT,
    error_code INT,
    error_message TEXT,
    description TEXT,
    create_time DATETIME(3)
);

CREATE TABLE safe_audit_log (
    id TEXT NOT NULL PRIMARY KEY,
    request_uri TEXT,
    content_type TEXT,
    content_length INTEGER,
    http_method TEXT,
    remote_addr TEXT,
    host TEXT,
    referer TEXT,
    origin TEXT,
    headers TEXT,
    parameters TEXT,
    error_code INTEGER,
    error_message TEXT,
    description TEXT,
    create_time TIMESTAMP
);

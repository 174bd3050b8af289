CREATE TABLE safe_config_item (
    id VARCHAR2(32) NOT NULL PRIMARY KEY,
    prop_domain VARCHAR2(255),
    prop_key VARCHAR2(255) NOT NULL,
    prop_value CLOB,
    update_time TIMESTAMP(3),
    version NUMBER(19) NOT NULL
);
CREATE TABLE safe_config_version (
    id VARCHAR2(32) NOT NULL PRIMARY KEY,
    version NUMBER(19) NOT NULL,
    create_time TIMESTAMP(3),
    description VARCHAR2(255)
);

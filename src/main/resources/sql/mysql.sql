CREATE TABLE safe_config_item (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    prop_domain VARCHAR(255),
    prop_key VARCHAR(255) NOT NULL,
    prop_value LONGTEXT,
    update_time DATETIME(3),
    version BIGINT NOT NULL
);
CREATE TABLE safe_config_version (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    version BIGINT NOT NULL,
    create_time DATETIME(3),
    description VARCHAR(255)
);

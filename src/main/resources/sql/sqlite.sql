CREATE TABLE safe_config_item (
    id TEXT NOT NULL PRIMARY KEY,
    prop_domain TEXT,
    prop_key TEXT NOT NULL,
    prop_value TEXT,
    update_time TIMESTAMP,
    version INTEGER NOT NULL
);
CREATE TABLE safe_config_version (
    id TEXT NOT NULL PRIMARY KEY,
    version INTEGER NOT NULL,
    create_time TIMESTAMP,
    description TEXT
);

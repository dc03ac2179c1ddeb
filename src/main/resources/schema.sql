-- The program's database schema; applied at start and by scripts/postgres.sh.
CREATE TABLE IF NOT EXISTS cyto_design_properties (
    designid    VARCHAR(255) PRIMARY KEY,
    generalinfo JSONB
);

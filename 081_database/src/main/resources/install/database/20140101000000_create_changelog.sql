-- // create changelog
-- The table in which the migrations of every module are recorded; the framework's migrations run
-- first, so this one comes before any other module's.

CREATE TABLE CHANGELOG (
ID NUMERIC(20,0) NOT NULL,
APPLIED_AT VARCHAR(25) NOT NULL,
DESCRIPTION VARCHAR(255) NOT NULL
);

ALTER TABLE CHANGELOG ADD CONSTRAINT PK_CHANGELOG PRIMARY KEY (ID);

-- //@UNDO

DROP TABLE CHANGELOG;

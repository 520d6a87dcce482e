-- Back end database schema (MariaDB 10.x, utf8mb4).
-- Load with: mysql <database> < sql/schema.sql   (scripts/db.sh does this).
--
-- Only tables the Java code uses and does not create itself. Tables made at run time
-- (sod_legacy_*, sod_role_violation_count_*, ac_workflow_run_*, ac_workflow_approvals_*,
-- um_role_tcode_<s>_<c>, um_dash_*_<s>_<c>, the role report scratch tables) are not here.
--
-- sql_mode: the code compares dates with '0000-00-00' and groups by non-aggregated columns.
-- This file (zero-date defaults in um_user) and the programs' connections need a mode without
-- NO_ZERO_DATE, NO_ZERO_IN_DATE and ONLY_FULL_GROUP_BY, as MariaDB's default mode is. The
-- stored procedure at the end keeps the mode set here.
SET SESSION sql_mode = 'STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION';
SET NAMES utf8mb4 COLLATE utf8mb4_unicode_ci;
-- The code's own CREATE TABLEs use utf8mb4_unicode_ci; the database default must match, or
-- joins between its tables and these fail with "Illegal mix of collations".
ALTER DATABASE CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- Core: task queue and mail queues
-- ---------------------------------------------------------------------------------------

CREATE TABLE queue_task (
    id INT NOT NULL AUTO_INCREMENT,
    `class` VARCHAR(20) DEFAULT NULL,
    `type` INT DEFAULT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    `system` CHAR(3) DEFAULT NULL,
    client CHAR(3) DEFAULT NULL,
    params MEDIUMTEXT DEFAULT NULL,
    attributes MEDIUMTEXT NOT NULL DEFAULT '{}',
    `status` INT NOT NULL DEFAULT 0,
    created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `start` DATETIME DEFAULT NULL,
    `end` DATETIME DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE queued_reports (
    id INT NOT NULL AUTO_INCREMENT,
    report_id INT NOT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    `system` CHAR(3) DEFAULT NULL,
    client CHAR(3) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE queue_email (
    id INT NOT NULL AUTO_INCREMENT,
    `from` VARCHAR(255) DEFAULT NULL,
    `to` TEXT DEFAULT NULL,
    cc TEXT DEFAULT NULL,
    bcc TEXT DEFAULT NULL,
    subject VARCHAR(255) DEFAULT NULL,
    message MEDIUMTEXT DEFAULT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- UM master data (loaded from SAP; um_delete = 1 marks a row gone from SAP)
-- ---------------------------------------------------------------------------------------

CREATE TABLE um_user (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `user` VARCHAR(12) NOT NULL,
    user_group VARCHAR(40) DEFAULT NULL,
    first_name VARCHAR(255) DEFAULT NULL,
    last_name VARCHAR(255) DEFAULT NULL,
    mail VARCHAR(255) DEFAULT NULL,
    `type` CHAR(1) DEFAULT NULL,
    locked CHAR(1) DEFAULT 'U',
    license_type VARCHAR(40) DEFAULT NULL,
    ref_user VARCHAR(12) DEFAULT NULL,
    valid_from DATE DEFAULT '0000-00-00',
    valid_to DATE DEFAULT '0000-00-00',
    um_delete TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_role (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `role` VARCHAR(30) NOT NULL,
    description VARCHAR(80) DEFAULT NULL,
    `type` CHAR(1) DEFAULT NULL,
    parent_role VARCHAR(30) DEFAULT NULL,
    star_category_step INT NOT NULL DEFAULT 0,
    license_category_id INT DEFAULT NULL,
    dash_ignore_tcodes TINYINT NOT NULL DEFAULT 0,
    um_delete TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_user_role (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    direct TINYINT NOT NULL DEFAULT 1,
    um_delete TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_role_comp (
    composite INT NOT NULL,
    single INT NOT NULL,
    um_delete TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No system/client here: RTR.java uses them unqualified over um_role_auth JOIN um_role.
CREATE TABLE um_role_auth (
    role_id INT NOT NULL,
    auth VARCHAR(12) DEFAULT NULL,
    object VARCHAR(40) DEFAULT NULL,
    field VARCHAR(40) DEFAULT NULL,
    low VARCHAR(40) DEFAULT NULL,
    high VARCHAR(40) DEFAULT NULL,
    transferred TINYINT NOT NULL DEFAULT 0,
    um_delete TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE org_lvl (
    id INT NOT NULL AUTO_INCREMENT,
    varbl VARCHAR(40) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_role_org_lvl (
    role_id INT NOT NULL,
    org_lvl_id INT NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    low VARCHAR(40) DEFAULT NULL,
    high VARCHAR(40) DEFAULT NULL,
    um_delete TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_tcode (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    tcode VARCHAR(20) NOT NULL,
    description VARCHAR(255) DEFAULT NULL,
    nonexistent CHAR(1) NOT NULL DEFAULT '',
    um_delete TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_start (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `start` VARCHAR(40) NOT NULL,
    description VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_service (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    service VARCHAR(40) NOT NULL,
    description VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_license_text (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `type` VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No `type` or um_delete here: Dashboard_4.java uses them unqualified over this JOIN um_user.
CREATE TABLE um_user_profile (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `user` VARCHAR(12) NOT NULL,
    profile VARCHAR(40) NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- One row per load of a system/client.
CREATE TABLE um_info (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE license_category (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    category VARCHAR(255) DEFAULT NULL,
    cost INT NOT NULL DEFAULT 0,
    dash_incl TINYINT(1) NOT NULL DEFAULT 0,
    dash_abbr VARCHAR(20) DEFAULT NULL,
    license_map_su01 VARCHAR(40) DEFAULT NULL,
    license_category_consolidated_id INT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- SAP star licence files and their category steps.
CREATE TABLE um_starfile (
    um_starfile_id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    PRIMARY KEY (um_starfile_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_starfile_cat (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    step INT NOT NULL,
    `rule` VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Role journal attributes.
CREATE TABLE um_attributes (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    attribute VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_attribute_choices (
    id INT NOT NULL AUTO_INCREMENT,
    attribute_id INT NOT NULL,
    choice VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_role_attributes (
    role_id INT NOT NULL,
    attribute_choice_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_role_journal (
    role_id INT NOT NULL,
    usage_users INT NOT NULL DEFAULT 0,
    usage_tcodes INT NOT NULL DEFAULT 0,
    last_used DATE DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- UM per-system usage: templates. A loader makes one table per system and client, named in
-- lower case, with CREATE TABLE um_usage_<s>_<c> LIKE um_usage_template and
-- CREATE TABLE um_usage_fiori_<s>_<c> LIKE um_usage_fiori_template. The code only reads them.
-- ---------------------------------------------------------------------------------------

-- um_usage_<s>_<c>: one row per user, tcode, program, type and day of use.
-- Columns: user_id (um_user.id), tcode_id (um_tcode.id, 0 = usage without a tcode), user,
-- tcode, program, type (SAP task type) and date (the day of use; '0000-00-00' rows are
-- ignored). The readers count days from `date`.
CREATE TABLE um_usage_template (
    user_id INT NOT NULL DEFAULT 0,
    tcode_id INT NOT NULL DEFAULT 0,
    `user` VARCHAR(12) NOT NULL,
    tcode VARCHAR(20) DEFAULT '',
    program VARCHAR(40) DEFAULT '',
    `type` VARCHAR(10) DEFAULT '',
    `date` DATE DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- um_usage_fiori_<s>_<c>: one row per Fiori app call.
CREATE TABLE um_usage_fiori_template (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    username VARCHAR(12) NOT NULL,
    fiorilink VARCHAR(512) DEFAULT NULL,
    fioriref VARCHAR(255) DEFAULT NULL,
    `timestamp` DATETIME DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- UM dashboard
-- ---------------------------------------------------------------------------------------

CREATE TABLE um_dash_unused_tcodes_history (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    count_allocated_tcodes INT NOT NULL DEFAULT 0,
    count_unused_tcodes INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Column order matters: filled by REPLACE ... SELECT without a column list (Dashboard_4.java).
CREATE TABLE um_dash_sapall (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    `type` CHAR(1) NOT NULL DEFAULT '',
    count_new INT NOT NULL DEFAULT 0,
    count_all INT NOT NULL DEFAULT 0,
    count_total INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`, `type`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Column order matters: REPLACE ... SELECT without a column list (Dashboard_5.java).
CREATE TABLE um_dash_used_roles_history (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    allocated_roles INT NOT NULL DEFAULT 0,
    used_roles INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Column order matters: REPLACE ... SELECT without a column list (Dashboard_5.java).
CREATE TABLE um_dash_role_assignment_history (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    role_assignments INT NOT NULL DEFAULT 0,
    role_usages INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_dash_user_counts (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    count_total INT NOT NULL DEFAULT 0,
    count_open INT NOT NULL DEFAULT 0,
    count_locked INT NOT NULL DEFAULT 0,
    count_outofvalidity INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_dash_roles_per_license_category (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    category_id INT NOT NULL,
    category VARCHAR(255) DEFAULT NULL,
    count_roles INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, category_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Column order matters: REPLACE ... SELECT without a column list (Dashboard_9.java).
-- `valid` may be NULL (users with a NULL validity or lock), so the key is UNIQUE, not PRIMARY.
CREATE TABLE um_dash_nondialog_user_count (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    `type` CHAR(1) NOT NULL DEFAULT '',
    valid TINYINT DEFAULT NULL,
    `count` INT NOT NULL DEFAULT 0,
    UNIQUE KEY (`system`, client, `date`, `type`, valid)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_dash_roles_by_type (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    count_composite INT NOT NULL DEFAULT 0,
    count_single INT NOT NULL DEFAULT 0,
    count_master INT NOT NULL DEFAULT 0,
    count_derived INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- cat_s: SU01 category, cat_r: role category, cat_u: usage category
-- (-1 no usage, -2 usage without role, -3 WebDynpro only).
CREATE TABLE um_dash_license_alloc (
    user_id INT NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `user` VARCHAR(12) NOT NULL,
    cat_s INT NOT NULL DEFAULT 0,
    cat_r INT NOT NULL DEFAULT 0,
    cat_u INT NOT NULL DEFAULT -1,
    PRIMARY KEY (user_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_dash_license_alloc_history (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    alloc_type CHAR(1) NOT NULL,
    category_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    sum_cost INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, `date`, alloc_type, category_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE um_dash_settings_high_usage (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    last_send_mail TIMESTAMP NULL DEFAULT NULL,
    default_userfilter VARCHAR(64) NULL,
    retention INT DEFAULT NULL,
    minimum_threshold INT DEFAULT NULL,
    minimum_dynpro INT DEFAULT NULL,
    default_threshold INT DEFAULT NULL,
    default_dynpro INT DEFAULT NULL,
    default_days INT DEFAULT NULL,
    notifications_interval INT DEFAULT NULL,
    notifications_send TINYINT(1) NOT NULL DEFAULT 0,
    notifications_regardless TINYINT(1) NOT NULL DEFAULT 0,
    notifications_sender VARCHAR(255) DEFAULT NULL,
    notifications_emails TEXT DEFAULT NULL,
    notifications_language VARCHAR(5) DEFAULT NULL,
    PRIMARY KEY (`system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Filled by the procedure um_star_update_all at the end of this file.
CREATE TABLE um_dash_star_user (
    user_id INT NOT NULL,
    step INT NOT NULL DEFAULT 0,
    roles TEXT DEFAULT NULL,
    PRIMARY KEY (user_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dynpro hits per user, tcode and day from the SAP trace.
CREATE TABLE prd_trace_view_hits (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `date` DATE NOT NULL,
    `user` VARCHAR(12) NOT NULL,
    tcode VARCHAR(40) DEFAULT NULL,
    tasktype VARCHAR(40) DEFAULT NULL,
    hits INT NOT NULL DEFAULT 0,
    dynpro INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- GUI staging tables (posted by the upload pages, cleared by ClearTempTables.java)
-- ---------------------------------------------------------------------------------------

CREATE TABLE temp_field (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    field VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_object (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `class` VARCHAR(40) DEFAULT NULL,
    object VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL,
    field1 VARCHAR(40) DEFAULT NULL,
    field2 VARCHAR(40) DEFAULT NULL,
    field3 VARCHAR(40) DEFAULT NULL,
    field4 VARCHAR(40) DEFAULT NULL,
    field5 VARCHAR(40) DEFAULT NULL,
    field6 VARCHAR(40) DEFAULT NULL,
    field7 VARCHAR(40) DEFAULT NULL,
    field8 VARCHAR(40) DEFAULT NULL,
    field9 VARCHAR(40) DEFAULT NULL,
    field10 VARCHAR(40) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_object_class (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `class` VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- The code knows only guiid and timestamp of these; their loaders add their own columns.
CREATE TABLE temp_tcode (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_user (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_user_role (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_auth_post (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_mgr (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_orglvl (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_role (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_role_tcode (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_service (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_start (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_user_group (
    guiid VARCHAR(64) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Posted by the upload page; ClearTempTables.java drops (without IF EXISTS) and recreates them.
CREATE TABLE temp_system_client_list (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    logsys VARCHAR(10) DEFAULT NULL,
    `text` VARCHAR(25) DEFAULT NULL,
    PRIMARY KEY (`system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE temp_system_rfc_list (
    `system` CHAR(3) NOT NULL,
    destination VARCHAR(32) NOT NULL,
    PRIMARY KEY (`system`, destination)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- AC: SoD rule set
-- ---------------------------------------------------------------------------------------

-- Not AUTO_INCREMENT: group 0 is the default group and must keep id 0.
CREATE TABLE sod_group (
    id INT NOT NULL,
    `system` CHAR(3) DEFAULT NULL,
    client CHAR(3) DEFAULT NULL,
    rule_type VARCHAR(20) DEFAULT NULL,
    name VARCHAR(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- A risk. group_id < 0 hides it.
CREATE TABLE sod_rule (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    group_id INT NOT NULL DEFAULT 0,
    rule_type VARCHAR(20) DEFAULT NULL,
    `status` VARCHAR(20) NOT NULL DEFAULT 'Active',
    signature VARCHAR(40) DEFAULT NULL,
    name VARCHAR(255) DEFAULT NULL,
    description TEXT DEFAULT NULL,
    mitigation TEXT DEFAULT NULL,
    risk_level VARCHAR(40) DEFAULT NULL,
    approver_id INT DEFAULT NULL,
    warning_id INT DEFAULT NULL,
    origin VARCHAR(255) DEFAULT NULL,
    text_response_id INT DEFAULT NULL,
    workflow_autostart TINYINT(1) NOT NULL DEFAULT 0,
    workflow_frequency INT NOT NULL DEFAULT 0,
    approver_minimum INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_approvers (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    approver VARCHAR(255) DEFAULT NULL,
    email VARCHAR(255) DEFAULT NULL,
    substitute VARCHAR(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_risk_approver (
    risk_id INT NOT NULL,
    approver_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_warning_types (
    id INT NOT NULL AUTO_INCREMENT,
    `type` VARCHAR(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_text_responses (
    id INT NOT NULL AUTO_INCREMENT,
    text_response TEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_crit_role (
    rule_id INT NOT NULL,
    role_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_crit_tcode (
    rule_id INT NOT NULL,
    tcode_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_role (
    rule_id INT NOT NULL,
    role_id INT NOT NULL,
    `list` INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_functionalities (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    name VARCHAR(255) DEFAULT NULL,
    description TEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_sod_func_func (
    risk_id INT NOT NULL,
    sod_func_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_func_group (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_activities (
    id INT NOT NULL AUTO_INCREMENT,
    func_id INT NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- field_number n refers to sod_auth_object.field<n>_id.
CREATE TABLE sod_activity_fieldvalues (
    act_id INT NOT NULL,
    object_id INT NOT NULL,
    field_number INT NOT NULL,
    val_low VARCHAR(40) DEFAULT NULL,
    val_high VARCHAR(40) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- id must stay the first column: AuthObject.java reads SELECT * by position.
-- No low/high/auth/role_id/um_delete here (unqualified in AnalysisRole.java).
CREATE TABLE sod_auth_object (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    object VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL,
    class_id INT NOT NULL DEFAULT 0,
    field1_id INT DEFAULT NULL,
    field2_id INT DEFAULT NULL,
    field3_id INT DEFAULT NULL,
    field4_id INT DEFAULT NULL,
    field5_id INT DEFAULT NULL,
    field6_id INT DEFAULT NULL,
    field7_id INT DEFAULT NULL,
    field8_id INT DEFAULT NULL,
    field9_id INT DEFAULT NULL,
    field10_id INT DEFAULT NULL,
    deleted TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY (`system`, client, object)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- id must stay the first column: AuthObject.java reads SELECT * by position.
CREATE TABLE sod_auth_field (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    field VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL,
    deleted TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY (`system`, client, field)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_auth_class (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `class` VARCHAR(40) NOT NULL,
    `text` VARCHAR(255) DEFAULT NULL,
    deleted TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY (`system`, client, `class`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Org level fields; field_id -1 = not resolved.
CREATE TABLE sod_analysis_varbl (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    varbl VARCHAR(40) NOT NULL,
    field_name VARCHAR(40) DEFAULT NULL,
    field_id INT NOT NULL DEFAULT -1,
    analysis TINYINT(1) NOT NULL DEFAULT 0,
    include_empty TINYINT(1) NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No approver/handle here (unqualified in PreventiveCheckDetails.java).
CREATE TABLE sod_approved_user (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    username VARCHAR(12) NOT NULL,
    risk_id INT NOT NULL,
    `timestamp` DATETIME DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_log (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    log_type VARCHAR(20) DEFAULT NULL,
    rule_id INT DEFAULT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `user` VARCHAR(12) DEFAULT NULL,
    `action` VARCHAR(16) DEFAULT NULL,
    log TEXT DEFAULT NULL,
    replaced_id INT DEFAULT NULL,
    regarding_id INT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_simulation_violation (
    id INT NOT NULL AUTO_INCREMENT,
    task_id INT NOT NULL,
    username VARCHAR(12) NOT NULL,
    rule_id INT NOT NULL,
    causes_json MEDIUMTEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_preventive_check (
    handle CHAR(32) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    username VARCHAR(12) DEFAULT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    analysis_complete TINYINT NOT NULL DEFAULT 0,
    `action` VARCHAR(20) DEFAULT NULL,
    action_ts DATETIME DEFAULT NULL,
    assignments_json MEDIUMTEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Template for sod_preventive_check_violation_<s>_<c>, which a loader makes per system and
-- client (lower case) with CREATE TABLE ... LIKE sod_preventive_check_violation_template.
CREATE TABLE sod_preventive_check_violation_template (
    handle VARCHAR(32) NOT NULL,
    username VARCHAR(12) NOT NULL,
    rule_id INT NOT NULL,
    approver VARCHAR(255) DEFAULT NULL,
    `type` VARCHAR(10) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- AC: settings and dashboard
-- ---------------------------------------------------------------------------------------

CREATE TABLE settings_sod (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    workflow_notifications VARCHAR(9) DEFAULT NULL,
    workflow_notifications_email VARCHAR(255) DEFAULT NULL,
    workflow_notifications_language VARCHAR(5) DEFAULT NULL,
    approver_minimum INT NOT NULL DEFAULT 0,
    email_settings TEXT DEFAULT NULL,
    email_settings_logo MEDIUMTEXT DEFAULT NULL,
    updated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE settings_sod_nightlyjob (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    user_report_settings TEXT DEFAULT NULL,
    role_report_settings TEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_document_language (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    language_code VARCHAR(5) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_crit_tcode_monitor (
    user_id INT NOT NULL,
    tcode_id INT NOT NULL,
    `date` DATE DEFAULT NULL,
    last_date DATE DEFAULT NULL,
    PRIMARY KEY (user_id, tcode_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_approved_mitigated (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    approved_mitigated INT NOT NULL DEFAULT 0,
    approved_non_mitigated INT NOT NULL DEFAULT 0,
    non_approved_mitigated INT NOT NULL DEFAULT 0,
    non_approved_non_mitigated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Top 20 risks (ids, -1 = none) and their counts.
CREATE TABLE sod_dashboard_topfiverisks (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    risk0 INT NOT NULL DEFAULT -1, count0 INT NOT NULL DEFAULT 0,
    risk1 INT NOT NULL DEFAULT -1, count1 INT NOT NULL DEFAULT 0,
    risk2 INT NOT NULL DEFAULT -1, count2 INT NOT NULL DEFAULT 0,
    risk3 INT NOT NULL DEFAULT -1, count3 INT NOT NULL DEFAULT 0,
    risk4 INT NOT NULL DEFAULT -1, count4 INT NOT NULL DEFAULT 0,
    risk5 INT NOT NULL DEFAULT -1, count5 INT NOT NULL DEFAULT 0,
    risk6 INT NOT NULL DEFAULT -1, count6 INT NOT NULL DEFAULT 0,
    risk7 INT NOT NULL DEFAULT -1, count7 INT NOT NULL DEFAULT 0,
    risk8 INT NOT NULL DEFAULT -1, count8 INT NOT NULL DEFAULT 0,
    risk9 INT NOT NULL DEFAULT -1, count9 INT NOT NULL DEFAULT 0,
    risk10 INT NOT NULL DEFAULT -1, count10 INT NOT NULL DEFAULT 0,
    risk11 INT NOT NULL DEFAULT -1, count11 INT NOT NULL DEFAULT 0,
    risk12 INT NOT NULL DEFAULT -1, count12 INT NOT NULL DEFAULT 0,
    risk13 INT NOT NULL DEFAULT -1, count13 INT NOT NULL DEFAULT 0,
    risk14 INT NOT NULL DEFAULT -1, count14 INT NOT NULL DEFAULT 0,
    risk15 INT NOT NULL DEFAULT -1, count15 INT NOT NULL DEFAULT 0,
    risk16 INT NOT NULL DEFAULT -1, count16 INT NOT NULL DEFAULT 0,
    risk17 INT NOT NULL DEFAULT -1, count17 INT NOT NULL DEFAULT 0,
    risk18 INT NOT NULL DEFAULT -1, count18 INT NOT NULL DEFAULT 0,
    risk19 INT NOT NULL DEFAULT -1, count19 INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_reactioncount (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    warning_type_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client, warning_type_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_groupcount (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rule_type VARCHAR(20) NOT NULL,
    group_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, rule_type, group_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_groupcount_users (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rule_type VARCHAR(20) NOT NULL,
    group_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, rule_type, group_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_groupcount_users_weighted (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rule_type VARCHAR(20) NOT NULL,
    group_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, rule_type, group_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_groupcount_roles (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rule_type VARCHAR(20) NOT NULL,
    group_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, rule_type, group_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_rulecount (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rule_type VARCHAR(20) NOT NULL,
    group_id INT NOT NULL,
    `count` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client, rule_type, group_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_usercount (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    total_users_in_system INT NOT NULL DEFAULT 0,
    total_user_in_violation INT NOT NULL DEFAULT 0,
    crit_role INT NOT NULL DEFAULT 0,
    sod_role2 INT NOT NULL DEFAULT 0,
    crit_tcode INT NOT NULL DEFAULT 0,
    sod_func INT NOT NULL DEFAULT 0,
    sod_role INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Top 20 users ('' = none) and their counts.
CREATE TABLE sod_dashboard_toptwentyusers (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    user0 VARCHAR(12) NOT NULL DEFAULT '', count0 INT NOT NULL DEFAULT 0,
    user1 VARCHAR(12) NOT NULL DEFAULT '', count1 INT NOT NULL DEFAULT 0,
    user2 VARCHAR(12) NOT NULL DEFAULT '', count2 INT NOT NULL DEFAULT 0,
    user3 VARCHAR(12) NOT NULL DEFAULT '', count3 INT NOT NULL DEFAULT 0,
    user4 VARCHAR(12) NOT NULL DEFAULT '', count4 INT NOT NULL DEFAULT 0,
    user5 VARCHAR(12) NOT NULL DEFAULT '', count5 INT NOT NULL DEFAULT 0,
    user6 VARCHAR(12) NOT NULL DEFAULT '', count6 INT NOT NULL DEFAULT 0,
    user7 VARCHAR(12) NOT NULL DEFAULT '', count7 INT NOT NULL DEFAULT 0,
    user8 VARCHAR(12) NOT NULL DEFAULT '', count8 INT NOT NULL DEFAULT 0,
    user9 VARCHAR(12) NOT NULL DEFAULT '', count9 INT NOT NULL DEFAULT 0,
    user10 VARCHAR(12) NOT NULL DEFAULT '', count10 INT NOT NULL DEFAULT 0,
    user11 VARCHAR(12) NOT NULL DEFAULT '', count11 INT NOT NULL DEFAULT 0,
    user12 VARCHAR(12) NOT NULL DEFAULT '', count12 INT NOT NULL DEFAULT 0,
    user13 VARCHAR(12) NOT NULL DEFAULT '', count13 INT NOT NULL DEFAULT 0,
    user14 VARCHAR(12) NOT NULL DEFAULT '', count14 INT NOT NULL DEFAULT 0,
    user15 VARCHAR(12) NOT NULL DEFAULT '', count15 INT NOT NULL DEFAULT 0,
    user16 VARCHAR(12) NOT NULL DEFAULT '', count16 INT NOT NULL DEFAULT 0,
    user17 VARCHAR(12) NOT NULL DEFAULT '', count17 INT NOT NULL DEFAULT 0,
    user18 VARCHAR(12) NOT NULL DEFAULT '', count18 INT NOT NULL DEFAULT 0,
    user19 VARCHAR(12) NOT NULL DEFAULT '', count19 INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_rolecount (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    total_roles_in_system INT NOT NULL DEFAULT 0,
    total_roles_in_violation INT NOT NULL DEFAULT 0,
    crit_role INT NOT NULL DEFAULT 0,
    sod_role2 INT NOT NULL DEFAULT 0,
    crit_tcode INT NOT NULL DEFAULT 0,
    sod_func INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE sod_dashboard_legacyhistory (
    `date` DATE NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    added INT NOT NULL DEFAULT 0,
    deleted INT NOT NULL DEFAULT 0,
    found INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`date`, `system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- AC: workflow
-- ---------------------------------------------------------------------------------------

-- status: 0 queued, 1 pending, 2 approved, 3 rejected, 4 cancelled, 5 auto-cancelled,
-- 6 overridden, 7 linked.
CREATE TABLE ac_workflow_header (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    risk_id INT NOT NULL,
    username VARCHAR(12) NOT NULL,
    `status` INT NOT NULL DEFAULT 0,
    run INT NOT NULL DEFAULT 0,
    latest_approval TIMESTAMP NULL DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- IC: internal control
-- ---------------------------------------------------------------------------------------

CREATE TABLE ic_group (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    name VARCHAR(255) DEFAULT NULL,
    description TEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_system_location (
    id INT NOT NULL AUTO_INCREMENT,
    `text` VARCHAR(255) DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No system/client/group_name here: Control.java reads ic_control.* next to ic_group columns.
CREATE TABLE ic_control (
    id INT NOT NULL AUTO_INCREMENT,
    `group` INT DEFAULT NULL,
    system_location_id INT DEFAULT NULL,
    name VARCHAR(255) DEFAULT NULL,
    origin VARCHAR(255) DEFAULT NULL,
    report_statement TEXT DEFAULT NULL,
    dependencies TEXT DEFAULT NULL,
    reference_to_risk VARCHAR(255) DEFAULT NULL,
    criticality INT NOT NULL DEFAULT 0,
    days INT NOT NULL DEFAULT 0,
    frequency INT NOT NULL DEFAULT 0,
    start_date DATE DEFAULT NULL,
    mitigation_purpose TEXT DEFAULT NULL,
    mitigation_description TEXT DEFAULT NULL,
    mitigation_execution TEXT DEFAULT NULL,
    mitigation_parameters TEXT DEFAULT NULL,
    mitigation_documentation TEXT DEFAULT NULL,
    mitigation_reaction TEXT DEFAULT NULL,
    gdpr_active TINYINT(1) NOT NULL DEFAULT 0,
    gdpr_text TEXT DEFAULT NULL,
    approval_not_required TINYINT(1) NOT NULL DEFAULT 0,
    send_mail TINYINT(1) NOT NULL DEFAULT 0,
    active TINYINT(1) NOT NULL DEFAULT 0,
    derived TINYINT(1) NOT NULL DEFAULT 0,
    ac_risk INT DEFAULT NULL,
    ac_auto_report TINYINT(1) NOT NULL DEFAULT 0,
    created_by VARCHAR(12) DEFAULT NULL,
    created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_control_executer (
    control_id INT NOT NULL,
    approver_id INT NOT NULL,
    area_id INT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_control_approver (
    control_id INT NOT NULL,
    approver_id INT NOT NULL,
    area_id INT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_control_mitigator (
    control_id INT NOT NULL,
    approver_id INT NOT NULL,
    area_id INT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_area (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    name VARCHAR(255) DEFAULT NULL,
    description TEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_control_area (
    control_id INT NOT NULL,
    area_id INT NOT NULL,
    active TINYINT(1) NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_area_extrainformation (
    control_id INT NOT NULL,
    area_id INT NOT NULL,
    system_location_id INT DEFAULT NULL,
    information TEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- One scheduled execution of a control, with a copy of the control's texts.
-- status 0..9; area_* are set for derived checks.
CREATE TABLE ic_check (
    id INT NOT NULL AUTO_INCREMENT,
    control_id INT NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    created_by VARCHAR(12) DEFAULT NULL,
    group_name VARCHAR(255) DEFAULT NULL,
    group_description TEXT DEFAULT NULL,
    system_location_text VARCHAR(255) DEFAULT NULL,
    dependencies TEXT DEFAULT NULL,
    name VARCHAR(255) DEFAULT NULL,
    reference_to_risk VARCHAR(255) DEFAULT NULL,
    days INT NOT NULL DEFAULT 0,
    mitigation_purpose TEXT DEFAULT NULL,
    mitigation_description TEXT DEFAULT NULL,
    mitigation_execution TEXT DEFAULT NULL,
    mitigation_parameters TEXT DEFAULT NULL,
    mitigation_documentation TEXT DEFAULT NULL,
    mitigation_reaction TEXT DEFAULT NULL,
    frequency INT NOT NULL DEFAULT 0,
    criticality INT NOT NULL DEFAULT 0,
    start_date DATE DEFAULT NULL,
    gdpr_active TINYINT(1) NOT NULL DEFAULT 0,
    gdpr_text TEXT DEFAULT NULL,
    approval_not_required TINYINT(1) NOT NULL DEFAULT 0,
    send_mail TINYINT(1) NOT NULL DEFAULT 0,
    active TINYINT(1) NOT NULL DEFAULT 0,
    derived TINYINT(1) NOT NULL DEFAULT 0,
    due_date DATE DEFAULT NULL,
    `status` INT NOT NULL DEFAULT 0,
    mailed TINYINT(1) NOT NULL DEFAULT 0,
    abap_report TINYINT(1) NOT NULL DEFAULT 0,
    positive TINYINT(1) NOT NULL DEFAULT 0,
    ac_risk INT DEFAULT NULL,
    ac_auto_report TINYINT(1) NOT NULL DEFAULT 0,
    area_id INT DEFAULT NULL,
    area_name VARCHAR(255) DEFAULT NULL,
    area_description TEXT DEFAULT NULL,
    area_extra_information TEXT DEFAULT NULL,
    created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_check_executers (
    check_id INT NOT NULL,
    approver_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_check_approvers (
    check_id INT NOT NULL,
    approver_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_check_mitigator (
    check_id INT NOT NULL,
    approver_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_approvers (
    id INT NOT NULL AUTO_INCREMENT,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    approver VARCHAR(255) DEFAULT NULL,
    email VARCHAR(255) DEFAULT NULL,
    substitute VARCHAR(255) DEFAULT NULL,
    area_id INT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_response (
    id INT NOT NULL AUTO_INCREMENT,
    check_id INT NOT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    user_role INT DEFAULT NULL,
    comment TEXT DEFAULT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- file holds the base64 text of the attachment.
CREATE TABLE ic_response_file (
    response_id INT NOT NULL,
    comment TEXT DEFAULT NULL,
    file_name VARCHAR(255) DEFAULT NULL,
    file_type VARCHAR(255) DEFAULT NULL,
    file LONGTEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE ic_overdue_check (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `timestamp` DATETIME DEFAULT NULL,
    PRIMARY KEY (`system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE settings_ic (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    notifications TEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- APM: issue management (some column names are Danish: dato, tid, fornavn, efternavn,
-- felt, rolle, bruger, trin, titel)
-- ---------------------------------------------------------------------------------------

CREATE TABLE cehior_auth_header (
    unikid VARCHAR(32) NOT NULL,
    serial_no VARCHAR(20) DEFAULT NULL,
    `system` CHAR(3) DEFAULT NULL,
    client CHAR(3) DEFAULT NULL,
    `user` VARCHAR(12) DEFAULT NULL,
    fornavn VARCHAR(255) DEFAULT NULL,
    efternavn VARCHAR(255) DEFAULT NULL,
    `class` VARCHAR(40) DEFAULT NULL,
    titel VARCHAR(255) DEFAULT NULL,
    dato CHAR(8) DEFAULT NULL,
    tid CHAR(6) DEFAULT NULL,
    `status` VARCHAR(20) DEFAULT NULL,
    container VARCHAR(255) DEFAULT NULL,
    testcase VARCHAR(255) DEFAULT NULL,
    testcasestep VARCHAR(255) DEFAULT NULL,
    trin VARCHAR(255) DEFAULT NULL,
    responsible VARCHAR(255) DEFAULT NULL,
    extissueno VARCHAR(255) DEFAULT NULL,
    tcode VARCHAR(40) DEFAULT NULL,
    master VARCHAR(255) DEFAULT NULL,
    description TEXT DEFAULT NULL,
    proj_name VARCHAR(255) DEFAULT NULL,
    source VARCHAR(20) DEFAULT NULL,
    PRIMARY KEY (unikid)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_obj_value (
    unikid VARCHAR(32) NOT NULL,
    object VARCHAR(40) DEFAULT NULL,
    felt VARCHAR(40) DEFAULT NULL,
    `value` VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_su53 (
    unikid VARCHAR(32) NOT NULL,
    `text` TEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_resp (
    responsible VARCHAR(255) NOT NULL,
    email VARCHAR(255) DEFAULT NULL,
    description VARCHAR(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_proj_header (
    proj_name VARCHAR(255) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    start_date DATE DEFAULT NULL,
    end_date DATE DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Test roles and their test users. No tcode/bruger/hits here (unqualified in Report.java).
CREATE TABLE cehior_auth_proj_test_roller (
    proj_name VARCHAR(255) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rolle VARCHAR(30) NOT NULL,
    `user` VARCHAR(12) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Test results per user, role and tcode. No datetime here (unqualified in Report.java).
CREATE TABLE cehior_auth_proj_test_rolle_use (
    proj_name VARCHAR(255) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rolle VARCHAR(30) NOT NULL,
    bruger VARCHAR(12) NOT NULL,
    tcode VARCHAR(40) DEFAULT NULL,
    test_stat VARCHAR(20) DEFAULT NULL,
    hits INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_proj_roller_tcode (
    proj_name VARCHAR(255) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    rolle VARCHAR(30) NOT NULL,
    tcode VARCHAR(40) NOT NULL,
    test CHAR(1) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cehior_auth_proj_test_user (
    proj_name VARCHAR(255) NOT NULL,
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    test_user VARCHAR(12) NOT NULL,
    first_name VARCHAR(255) DEFAULT NULL,
    last_name VARCHAR(255) DEFAULT NULL,
    pw VARCHAR(40) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE trace_tcodes_header (
    project VARCHAR(255) DEFAULT NULL,
    `user` VARCHAR(12) NOT NULL,
    tcode VARCHAR(40) DEFAULT NULL,
    `datetime` DATETIME DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- event_type: 1 create, 2 confirm, 3 status, 4 responsible, 5 comment, 6 create task,
-- 7 execute task, 8 status task, 9 execute subtask, 10 link.
CREATE TABLE issue_event (
    id BIGINT NOT NULL AUTO_INCREMENT,
    issue_id VARCHAR(32) NOT NULL,
    `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `user` VARCHAR(12) DEFAULT NULL,
    `system` CHAR(3) DEFAULT NULL,
    client CHAR(3) DEFAULT NULL,
    event_type INT NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No `timestamp` here (unqualified ORDER BY over issue_event JOIN issue_comment).
CREATE TABLE issue_comment (
    issue_event_id BIGINT NOT NULL,
    comment TEXT DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- The status text must be the first column: IssueEvent.java reads column 1 of SELECT *.
CREATE TABLE issue_status (
    `status` VARCHAR(20) NOT NULL,
    issue_event_id BIGINT NOT NULL,
    PRIMARY KEY (issue_event_id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE config_issue_notification (
    `system` CHAR(3) NOT NULL,
    client CHAR(3) NOT NULL,
    `from` VARCHAR(255) DEFAULT NULL,
    toList TEXT DEFAULT NULL,
    active TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (`system`, client)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE queue_issue_notification (
    id INT NOT NULL AUTO_INCREMENT,
    issue_guid VARCHAR(32) NOT NULL,
    issue_event_id BIGINT NOT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------
-- Stored procedures
-- ---------------------------------------------------------------------------------------

-- um_star_update_all(starfile_id, system, client), CALLed by Dashboard_SapStar.java.
-- Rebuilds um_dash_star_user for the users of one system and client: per user with live
-- role assignments, the SAP star category step of the assigned roles (um_role.star_category_step)
-- and the comma-separated roles that give it. Steps count from 1 for the first category of
-- the star file; a user gets the lowest positive step of the roles, the way
-- um/report/SapStar.java picks the usage step, and step 0 ("Unassigned", roles '') when no
-- role has a category. starfile_id restricts nothing: um_starfile_cat and um_role carry no
-- star file id.
DELIMITER //
CREATE PROCEDURE um_star_update_all(IN p_starfile_id INT, IN p_system CHAR(3), IN p_client CHAR(3))
BEGIN
    DELETE s FROM um_dash_star_user AS s
        JOIN um_user AS u ON u.id = s.user_id
        WHERE u.`system` = p_system AND u.client = p_client;

    INSERT INTO um_dash_star_user (user_id, step, roles)
    SELECT m.user_id, m.step, IFNULL(GROUP_CONCAT(DISTINCT r.`role` ORDER BY r.`role` SEPARATOR ','), '')
    FROM (
        SELECT ur.user_id, IFNULL(MIN(IF(r.star_category_step > 0, r.star_category_step, NULL)), 0) AS step
        FROM um_user_role AS ur
        JOIN um_role AS r ON r.id = ur.role_id AND r.um_delete = 0
        WHERE ur.`system` = p_system AND ur.client = p_client AND ur.um_delete = 0
        GROUP BY ur.user_id
    ) AS m
    LEFT JOIN um_user_role AS ur ON ur.user_id = m.user_id AND ur.um_delete = 0
        AND ur.`system` = p_system AND ur.client = p_client
    LEFT JOIN um_role AS r ON r.id = ur.role_id AND r.um_delete = 0
        AND m.step > 0 AND r.star_category_step = m.step
    GROUP BY m.user_id, m.step;
END //
DELIMITER ;

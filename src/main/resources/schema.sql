-- Service database: tasks (bdi_tbl_34) and platform credentials (bdi_tbl_1018). Load as root.
CREATE DATABASE IF NOT EXISTS bdiapp;
CREATE USER IF NOT EXISTS 'bdiapp'@'%' IDENTIFIED BY 'bdiapp';
GRANT ALL PRIVILEGES ON bdiapp.* TO 'bdiapp'@'%';
USE bdiapp;

-- 560 task id, 562 inputs JSON, 565 status, 566 message, 568 last update, 569 percentage done
CREATE TABLE IF NOT EXISTS bdi_tbl_34 (
	bdi_attrib_560 INT PRIMARY KEY,
	bdi_attrib_562 TEXT,
	bdi_attrib_565 VARCHAR(20),
	bdi_attrib_566 TEXT,
	bdi_attrib_568 DATETIME,
	bdi_attrib_569 INT
);

-- 170 platform id, 3000 credentials JSON enciphered by Decrypt's key, Base64
CREATE TABLE IF NOT EXISTS bdi_tbl_1018 (
	bdi_attrib_170 INT PRIMARY KEY,
	bdi_attrib_3000 TEXT
);

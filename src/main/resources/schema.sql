-- Schema of the Nature_<Topic>.sqlite databases that the app opens read-only (see Common).
CREATE TABLE category (category_id INTEGER PRIMARY KEY, name TEXT, photo BLOB);
CREATE TABLE data (id INTEGER PRIMARY KEY, name TEXT, genus TEXT, order_name TEXT, family_name TEXT, size TEXT, description TEXT, identification TEXT, voice TEXT, Photo_1 BLOB, Photo_2 BLOB, Photo_3 BLOB, Photo_4 BLOB, Photo_5 BLOB, mp3_file BLOB);
CREATE TABLE links (id INTEGER, category_id INTEGER);

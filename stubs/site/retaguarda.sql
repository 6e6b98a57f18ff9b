-- Stand-in for the back office's database, retaguarda.db: only the tables and columns that the app reads or writes,
-- with a few sample rows. SiteStandIn builds retaguarda.db from it.
CREATE TABLE PRODUTOS (CODIGO INTEGER PRIMARY KEY, DESCRICAO TEXT, IMAGEM TEXT);
CREATE TABLE DISPOSITIVOS (DISPOSITIVO TEXT, SITE TEXT);
INSERT INTO PRODUTOS VALUES (1, 'Camisa polo', 'camisa.png');
INSERT INTO PRODUTOS VALUES (2, 'Bermuda jeans', 'bermuda.png');
INSERT INTO PRODUTOS VALUES (3, 'Boné', 'bone.png');
INSERT INTO PRODUTOS VALUES (4, 'Meia', NULL);

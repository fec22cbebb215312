INSERT INTO lost_property_center VALUES(1,0,'1호선','Line 1','시청역 유실물센터','City Hall Lost Property Center','02-123-4567&/02-765-4321','233,300','350,450');
INSERT INTO lost_property_center VALUES(2,0,'3호선','Line 3','충무로역 유실물센터','Chungmuro Lost Property Center','02-234-5678','500,533','750,800');
INSERT INTO lost_property_center VALUES(3,1,'1호선','Line 1','중앙로역 유실물센터','Jungangno Lost Property Center','042-345-6789','266,200','400,300');
INSERT INTO lost_property_center VALUES(4,2,'1호선','Line 1','반월당역 유실물센터','Banwoldang Lost Property Center','053-456-7890','266,200','400,300');
INSERT INTO lost_property_center VALUES(5,3,'1호선','Line 1','서면역 유실물센터','Seomyeon Lost Property Center','051-567-8901','166,200','250,300');
INSERT INTO lost_property_center VALUES(6,4,'1호선','Line 1','금남로4가역 유실물센터','Geumnamno 4-ga Lost Property Center','062-678-9012','266,200','400,300');

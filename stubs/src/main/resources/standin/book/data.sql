-- The stand-in book (id 78, scheme mcmastersae): a main page (100) with three chapters (101-103);
-- chapter 101 has two sub-chapters (104, 105). Chapter 104 has anchors 1-4, table 10 and image 50
-- and a HEADER property; every chapter, the table and the image name the CSS (1) and JS (2)
-- interfaces. The FTS rows link with the book's scheme (chapter/<id>, table/<name>, image/<name>);
-- the FTS3 rows name chapters and tables by id (ids below the main page's are tables).

INSERT INTO interface (_id, name, content, types, jsTooltip) VALUES (1, 'A', '/* main-color: #8B1A1A; */ body { font-family: sans-serif; line-height: 1.4; } h1, h2 { color: #8B1A1A; } table { border-collapse: collapse; } td, th { border: 1px solid #999999; padding: 4px; }', 'css', NULL);
INSERT INTO interface (_id, name, content, types, jsTooltip) VALUES (2, 'book.js', 'function showNote(id) { var n = document.getElementById(id); if (n) { n.style.display = n.style.display == ''none'' ? ''block'' : ''none''; } }', 'js', 'showNote');

INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (100, 0, 'A', '', 'McMaster Textbook of Internal Medicine', 0, NULL, NULL, '2024-05-01 10:00:00');
INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (101, 100, 'A.1', '1', 'Cardiology', 1, 'Heart failure, atrial fibrillation', NULL, '2024-05-01 10:00:00');
INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (104, 101, 'A.1.1', '1.1', 'Heart failure', 2, 'Definition, classification, treatment', NULL, '2024-05-01 10:00:00');
INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (105, 101, 'A.1.2', '1.2', 'Atrial fibrillation', 3, 'Rate and rhythm control', NULL, '2024-05-01 10:00:00');
INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (102, 100, 'A.2', '2', 'Pulmonology', 4, 'Asthma, COPD', NULL, '2024-05-01 10:00:00');
INSERT INTO struct_html (_id, parent_id, chapter, chapter_no, content, ordernum, short_content, thumbnail, modified_at) VALUES (103, 100, 'A.3', '3', 'Nephrology', 5, 'Acute kidney injury', NULL, '2024-05-01 10:00:00');

INSERT INTO html (_id, chapter, content, updated_at, modified_at) VALUES (101, 'A.1', '<h1>Cardiology</h1><p>This chapter covers the common disorders of the heart seen in internal medicine: heart failure and atrial fibrillation.</p>', '2024-05-01 10:00:00', '2024-05-01 10:00:00');
INSERT INTO html (_id, chapter, content, updated_at, modified_at) VALUES (104, 'A.1.1', '<h1>Heart failure</h1><a name="1"></a><h2>Definition</h2><p>Heart failure is a clinical syndrome in which the heart cannot pump enough blood to meet the needs of the body, causing dyspnoea, fatigue and oedema.</p><a name="2"></a><h2>Classification</h2><p>Symptoms are graded with the NYHA functional classes (<a href="mcmastersae://table/tab_a_1_1_1">Table 1</a>).</p><a name="3"></a><h3>NYHA functional classes</h3><p>Class I means no limitation of physical activity; class IV means symptoms at rest.</p><p><a href="mcmastersae://image/img.fig1.jpg"><img src="<<img_url_placeholder>>fig1.jpg" alt="Figure 1"/></a><br/>Figure 1. Chest radiograph in heart failure.</p><a name="4"></a><h2>Treatment</h2><p>Diuretics relieve congestion; ACE inhibitors and beta-blockers improve survival. See also <a href="mcmastersae://chapter/105">Atrial fibrillation</a>.</p>', '2024-05-01 10:00:00', '2024-05-01 10:00:00');
INSERT INTO html (_id, chapter, content, updated_at, modified_at) VALUES (105, 'A.1.2', '<h1>Atrial fibrillation</h1><p>Atrial fibrillation is the most common sustained arrhythmia. Its irregular heart rhythm raises the risk of stroke, which anticoagulation lowers. Treatment aims at rate control or rhythm control.</p>', '2024-05-01 10:00:00', '2024-05-01 10:00:00');
INSERT INTO html (_id, chapter, content, updated_at, modified_at) VALUES (102, 'A.2', '<h1>Pulmonology</h1><a name="5"></a><h2>Asthma</h2><p>Asthma is a chronic inflammatory disease of the airways with reversible airflow obstruction.</p><a name="6"></a><h2>COPD</h2><p>Chronic obstructive pulmonary disease causes persistent airflow limitation, mostly in smokers.</p>', '2024-05-01 10:00:00', '2024-05-01 10:00:00');
INSERT INTO html (_id, chapter, content, updated_at, modified_at) VALUES (103, 'A.3', '<h1>Nephrology</h1><p>Acute kidney injury is a rapid fall in glomerular filtration shown by a rise in serum creatinine or a fall in urine output.</p>', '2024-05-01 10:00:00', '2024-05-01 10:00:00');

INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (1, 'Definition', 104, 1, 1);
INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (2, 'Classification', 104, 1, 2);
INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (3, 'NYHA functional classes', 104, 2, 3);
INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (4, 'Treatment', 104, 1, 4);
INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (5, 'Asthma', 102, 1, 1);
INSERT INTO html_anchors (_id, name, struct_id, anchor_level, order_nr) VALUES (6, 'COPD', 102, 1, 2);

INSERT INTO tables_html (_id, tablename, content, description, chapter_id) VALUES (10, 'tab_a_1_1_1', '<table><tr><th>Class</th><th>Symptoms</th></tr><tr><td>I</td><td>No limitation of physical activity</td></tr><tr><td>II</td><td>Slight limitation; ordinary activity causes dyspnoea</td></tr><tr><td>III</td><td>Marked limitation; less than ordinary activity causes dyspnoea</td></tr><tr><td>IV</td><td>Symptoms at rest</td></tr></table>', 'Table 1. NYHA functional classification of heart failure', 104);

INSERT INTO images (_id, imgname, imgdesc, imgcount, chapter_id) VALUES (50, 'img.fig1.jpg', 'Figure 1. Chest radiograph in heart failure', 1, 104);

INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (1, 100, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (2, 101, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (3, 101, 'CHAPTER', 'INTERFACE_JS', NULL, '2', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (4, 102, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (5, 102, 'CHAPTER', 'INTERFACE_JS', NULL, '2', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (6, 103, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (7, 103, 'CHAPTER', 'INTERFACE_JS', NULL, '2', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (8, 104, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (9, 104, 'CHAPTER', 'INTERFACE_JS', NULL, '2', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (10, 104, 'CHAPTER', 'HEADER', 'Authors', '<p>Anna Kowalska, MD; John Smith, MD, PhD.</p><p>Accessed [access_date].</p>', 1, 1, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (11, 104, 'CHAPTER', 'SUBTITLE', NULL, 'Chronic heart failure in adults', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (12, 105, 'CHAPTER', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (13, 105, 'CHAPTER', 'INTERFACE_JS', NULL, '2', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (14, 10, 'TABLE', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);
INSERT INTO item_properties (_id, object_id, object_type, name, title, content, show_menu, menu_order, type) VALUES (15, 50, 'IMAGE', 'INTERFACE_CSS', NULL, '1', 0, 0, NULL);

INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('Heart failure', 'Heart failure is a clinical syndrome in which the heart cannot pump enough blood. Dyspnoea, fatigue, oedema. NYHA functional classes. Diuretics, ACE inhibitors, beta-blockers.', 'cardiac failure HF', 'Cardiology', 'Heart failure', 'Cardiology', 'mcmastersae://chapter/104');
INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('Atrial fibrillation', 'Atrial fibrillation is the most common sustained arrhythmia. Irregular heart rhythm, stroke, anticoagulation, rate control, rhythm control.', 'AF arrhythmia', 'Cardiology', 'Atrial fibrillation', 'Cardiology', 'mcmastersae://chapter/105');
INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('Pulmonology', 'Asthma is a chronic inflammatory disease of the airways. Chronic obstructive pulmonary disease causes persistent airflow limitation.', 'asthma COPD', 'Pulmonology', 'Pulmonology', 'Asthma, COPD', 'mcmastersae://chapter/102');
INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('Nephrology', 'Acute kidney injury is a rapid fall in glomerular filtration: serum creatinine rises or urine output falls.', 'AKI kidney', 'Nephrology', 'Nephrology', 'Acute kidney injury', 'mcmastersae://chapter/103');
INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('NYHA functional classification', 'Class I no limitation of physical activity. Class IV symptoms of heart failure at rest.', 'NYHA dyspnoea', 'Table 1', 'NYHA functional classification of heart failure', 'Table 1', 'mcmastersae://table/tab_a_1_1_1');
INSERT INTO FTSearchBookV4 (title, content, keywords, subtitle, titleFormatted, subtitleFormatted, link) VALUES ('Chest radiograph', 'Chest radiograph in heart failure: cardiomegaly and pulmonary congestion.', 'X-ray', 'Figure 1', 'Chest radiograph in heart failure', 'Figure 1', 'mcmastersae://image/img.fig1.jpg');

INSERT INTO FTSearchBook (idx, title, content, keywords, title_pl) VALUES (104, 'Heart failure', 'Heart failure is a clinical syndrome in which the heart cannot pump enough blood.', 'cardiac failure HF', 'Niewydolność serca');
INSERT INTO FTSearchBook (idx, title, content, keywords, title_pl) VALUES (105, 'Atrial fibrillation', 'Atrial fibrillation is the most common sustained arrhythmia.', 'AF arrhythmia', 'Migotanie przedsionków');
INSERT INTO FTSearchBook (idx, title, content, keywords, title_pl) VALUES (10, 'NYHA functional classification', 'Class I no limitation of physical activity. Class IV symptoms of heart failure at rest.', 'NYHA', 'Klasyfikacja NYHA niewydolności serca');

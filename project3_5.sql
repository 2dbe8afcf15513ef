-- Sections run by `runner impala TITLE`; each statement ends with ";" at the end of a line.
-- start create_table
CREATE TABLE employee (id INT, name VARCHAR(20), dept VARCHAR(20), salary INT);
INSERT INTO employee VALUES (1, 'Alice', 'sales', 5000), (2, 'Bob', 'it', 6000), (3, 'Carol', 'it', 7000);
-- end create_table
-- start q1_query
SELECT id, name, salary
FROM employee
WHERE dept = 'it' OR salary < 6000
ORDER BY id;
-- end q1_query
-- start drop_tables
DROP TABLE employee;
-- end drop_tables

-- Tables of the "security" datastore ("local" is the same database), created where missing.
-- Run statement by statement (split on ';') by the datastore on its first connection to a URL.

-- Keys: KeyType 0 master key (NodeID 000000000), 1 basic key, 2 and 3 working keys;
-- KeySign 0 current, 1 history. KEY is reserved, so the key column is KeyValue, read as "key".
CREATE TABLE IF NOT EXISTS key_info (
	NodeID VARCHAR(9) NOT NULL,
	KeyType VARCHAR(1) NOT NULL,
	KeySign VARCHAR(1) NOT NULL,
	KeyValue VARCHAR(255) NOT NULL,
	CreateDate VARCHAR(19),
	ModifyDate VARCHAR(19)
);

-- Nodes: NodeAttr 1 central, 0 branch; status 0 active, 1 deleted.
CREATE TABLE IF NOT EXISTS node_info (
	NodeID VARCHAR(9) NOT NULL,
	OrgID VARCHAR(4) NOT NULL,
	NodeIP VARCHAR(15),
	NodePort VARCHAR(5),
	NodeAttr VARCHAR(1),
	Remark VARCHAR(255),
	status VARCHAR(1) NOT NULL,
	CreateDate VARCHAR(19),
	ModifyDate VARCHAR(19)
);

-- Parameters: localNodeId (this node's ID) and maxNodeID (last node number given out).
CREATE TABLE IF NOT EXISTS para_info (
	ParaType VARCHAR(32) PRIMARY KEY,
	ParaValue VARCHAR(255)
);

INSERT INTO para_info (ParaType, ParaValue)
	SELECT 'maxNodeID', '0000' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM para_info WHERE ParaType = 'maxNodeID');

-- Keys the HSM generated, by hsm_id (1 transfer key, 2 phone-bank storage key).
CREATE TABLE IF NOT EXISTS hsm_key (
	hsm_id VARCHAR(8) PRIMARY KEY,
	pik VARCHAR(255),
	remark VARCHAR(255)
);

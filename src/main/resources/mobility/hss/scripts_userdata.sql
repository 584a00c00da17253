-- Network of this core in the HSS database
USE hss_db;
UPDATE visited_network SET identity = 'ims.mnc$$MNC.mcc$$MCC.3gppnetwork.org' WHERE id = 1;
UPDATE preferred_scscf_set SET scscf_name = 'sip:scscf.ims.mnc$$MNC.mcc$$MCC.3gppnetwork.org:6060' WHERE id = 1;
UPDATE as_ SET server_name = 'sip:$$PCSCF-IP:5065' WHERE id = 1;

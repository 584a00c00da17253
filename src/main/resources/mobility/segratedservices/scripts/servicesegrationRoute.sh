#!/bin/bash
# Network of the segregated 5G core. The host takes the first service address and is the
# gateway of the docker network; every other module runs in a container of its own. The
# radio-facing addresses of amf, mme and sgwu are reached through their containers.
SERVICE_IP=$$SERVICE-STARTING-IP
PREFIX=$$SERVICE-SUBNET

IFS=. read -r a b c d <<< "$SERVICE_IP"
ip=$(( (a << 24) | (b << 16) | (c << 8) | d ))
net=$(( ip & ((0xFFFFFFFF << (32 - PREFIX)) & 0xFFFFFFFF) ))
SUBNET="$(( net >> 24 & 255 )).$(( net >> 16 & 255 )).$(( net >> 8 & 255 )).$(( net & 255 ))/$PREFIX"

docker network inspect service-segregation >/dev/null 2>&1 || \
	docker network create --driver bridge --subnet "$SUBNET" --gateway "$SERVICE_IP" service-segregation

# Names of the modules for the host
sed -i '/ coral5gs-[a-z]*$/d' /etc/hosts
cat >> /etc/hosts <<HOSTS
$$AMF-IP coral5gs-amf
$$AUSF-IP coral5gs-ausf
$$BSF-IP coral5gs-bsf
$$HSS-IP coral5gs-hss
$$MME-IP coral5gs-mme
$$NRF-IP coral5gs-nrf
$$NSSF-IP coral5gs-nssf
$$PCF-IP coral5gs-pcf
$$PCRF-IP coral5gs-pcrf
$$SCP-IP coral5gs-scp
$$SGWC-IP coral5gs-sgwc
$$SGWU-IP coral5gs-sgwu
$$SMF-IP coral5gs-smf
$$UDM-IP coral5gs-udm
$$UDR-IP coral5gs-udr
HOSTS

ip route replace $$AMF-EXTERNAL-IP/32 via $$AMF-IP
ip route replace $$MME-EXTERNAL-IP/32 via $$MME-IP
ip route replace $$SGWU-EXTERNAL-IP/32 via $$SGWU-IP

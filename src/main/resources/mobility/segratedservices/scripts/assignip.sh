#!/bin/bash
# Gives this module's container its radio-facing address
ip addr replace $$MODULENETWORKIP/$$MODULENETWORKSUBNETMASK dev eth0

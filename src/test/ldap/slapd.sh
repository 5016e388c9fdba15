#!/bin/sh
# Starts Debian's slapd on 127.0.0.1 for the LDAP pages and tests: suffix dc=example,dc=com,
# manager cn=Manager,dc=example,dc=com with password "secret", entries from example.ldif.
# Usage: slapd.sh [port]   (default 3389; data and pid under target/slapd)
PORT=${1:-3389}
DIR=$(pwd)/target/slapd
HERE=$(cd $(dirname $0) && pwd)
[ -f $DIR/slapd.pid ] && kill $(cat $DIR/slapd.pid) 2>/dev/null && sleep 1
rm -rf $DIR && mkdir -p $DIR/db
cat > $DIR/slapd.conf <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
pidfile $DIR/slapd.pid
allow bind_v2
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
suffix "dc=example,dc=com"
rootdn "cn=Manager,dc=example,dc=com"
rootpw secret
directory $DIR/db
CONF
slapadd -f $DIR/slapd.conf -l $HERE/example.ldif || exit 1
slapd -f $DIR/slapd.conf -h "ldap://127.0.0.1:$PORT/" || exit 1
sleep 1
echo "slapd on ldap://127.0.0.1:$PORT/"

#!/bin/sh
# Starts Debian's slapd on 127.0.0.1 for the LDAP pages and tests: suffix dc=example,dc=com,
# manager cn=Manager,dc=example,dc=com with password "secret", entries from example.ldif;
# also o=netscaperoot, where PropertiesDirManager keeps property sets (src/main/ldap schema).
# It also listens for ldaps with a self-signed certificate made here; the certificate is
# written as target/slapd/alias/slapd-cert7.db, where the secure pages' JSS stand-in reads it.
# Usage: slapd.sh [port] [ldaps port]   (default 3389 and 3636; data and pid under target/slapd)
PORT=${1:-3389}
SPORT=${2:-3636}
DIR=$(pwd)/target/slapd
HERE=$(cd $(dirname $0) && pwd)
[ -f $DIR/slapd.pid ] && kill $(cat $DIR/slapd.pid) 2>/dev/null && sleep 1
rm -rf $DIR && mkdir -p $DIR/db $DIR/props $DIR/alias
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
  -keyout $DIR/key.pem -out $DIR/alias/slapd-cert7.db 2>/dev/null || exit 1
cat > $DIR/slapd.conf <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include $HERE/../../main/ldap/properties.schema
pidfile $DIR/slapd.pid
allow bind_v2
TLSCertificateFile $DIR/alias/slapd-cert7.db
TLSCertificateKeyFile $DIR/key.pem
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
suffix "dc=example,dc=com"
rootdn "cn=Manager,dc=example,dc=com"
rootpw secret
directory $DIR/db
database mdb
suffix "o=netscaperoot"
rootdn "cn=Manager,dc=example,dc=com"
directory $DIR/props
CONF
slapadd -f $DIR/slapd.conf -l $HERE/example.ldif -b dc=example,dc=com || exit 1
slapadd -f $DIR/slapd.conf -l $HERE/properties.ldif -b o=netscaperoot || exit 1
slapd -f $DIR/slapd.conf -h "ldap://127.0.0.1:$PORT/ ldaps://127.0.0.1:$SPORT/" || exit 1
sleep 1
echo "slapd on ldap://127.0.0.1:$PORT/ and ldaps://127.0.0.1:$SPORT/"

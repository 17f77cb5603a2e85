#!/usr/bin/env bash
# The more-apps backend: Parse Server (npm) on Debian's PostgreSQL, listening on 127.0.0.1:1337.
#   bash server/parse.sh start   installs what is missing (as root), starts it, seeds iMoreAppsItem once
#   bash server/parse.sh stop    stops Parse Server (PostgreSQL keeps running)
# Settings come from config.json, the seed rows from seed.json.
set -euo pipefail
cd "$(dirname "$0")"
run=${TMPDIR:-/tmp}
pidfile=$run/gallerylock-parse.pid
log=$run/gallerylock-parse.log

conf() { node -p "require('./config.json').$1"; }
# user, password and database name out of the databaseURI
db() { node -p "decodeURIComponent(new URL(require('./config.json').databaseURI).$1)"; }
healthy() { node -e "fetch('$(conf serverURL)/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }
as_postgres() { su postgres -c "$1"; }

postgres_up() {
    if ! ls /usr/lib/postgresql/*/bin/postgres > /dev/null 2>&1; then
        apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
    fi
    local ver
    ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
    pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
    pg_lsclusters -h | grep -q "^$ver main .* online" || pg_ctlcluster "$ver" main start

    local user pw name
    user=$(db username); pw=$(db password); name=$(db pathname | cut -c2-)
    as_postgres "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = '$user'\"" | grep -q 1 ||
        as_postgres "psql -c \"CREATE ROLE \\\"$user\\\" LOGIN PASSWORD '$pw'\""
    as_postgres "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = '$name'\"" | grep -q 1 ||
        as_postgres "createdb -O '$user' '$name'"
}

# Clients may not create classes, so the rows are created with the master key, only while the
# class is empty.
seed() {
    node - <<'EOF'
const conf = require('./config.json');
const rows = require('./seed.json');
const headers = {
    'X-Parse-Application-Id': conf.appId,
    'X-Parse-Master-Key': conf.masterKey,
    'Content-Type': 'application/json'
};
const url = conf.serverURL + '/classes/iMoreAppsItem';
(async () => {
    // (no count=1 here: on PostgreSQL an unfiltered count is the planner's estimate)
    const found = await (await fetch(url + '?limit=1', { headers })).json();
    if (found.results.length > 0) return console.log('iMoreAppsItem holds rows: not seeded');
    for (const row of rows) {
        const res = await fetch(url, { method: 'POST', headers, body: JSON.stringify(row) });
        if (!res.ok) throw new Error(`seed ${row.appName}: ${res.status} ${await res.text()}`);
    }
    console.log(`seeded ${rows.length} iMoreAppsItem rows`);
})().catch(e => { console.error(e.message); process.exit(1); });
EOF
}

start() {
    postgres_up
    [ -d node_modules ] || npm ci --no-audit --no-fund
    if healthy; then
        echo "Parse Server already answers at $(conf serverURL)"
    else
        # its log files go next to $log, not into a logs/ folder here
        PARSE_SERVER_LOGS_FOLDER=$run/gallerylock-parse-logs nohup node node_modules/parse-server/bin/parse-server config.json > "$log" 2>&1 &
        echo $! > "$pidfile"
        for _ in $(seq 60); do
            healthy && break
            if ! kill -0 "$(cat "$pidfile")" 2> /dev/null; then
                tail -20 "$log"; echo "Parse Server did not start (log: $log)"; exit 1
            fi
            sleep 1
        done
        healthy || { tail -20 "$log"; echo "Parse Server did not answer in 60 s (log: $log)"; exit 1; }
        echo "Parse Server runs at $(conf serverURL) (pid $(cat "$pidfile"), log $log)"
    fi
    seed
}

stop() {
    if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2> /dev/null; then
        kill "$(cat "$pidfile")"
        while kill -0 "$(cat "$pidfile")" 2> /dev/null; do sleep 0.2; done
        echo "Parse Server stopped"
    else
        echo "Parse Server was not running"
    fi
    rm -f "$pidfile"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

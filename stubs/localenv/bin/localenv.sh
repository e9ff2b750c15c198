#!/usr/bin/env bash
# Replaces the localenv command line, for trying and testing the localenv PhpStorm plug-in on machines
# without it or Docker. Services are defined in services.conf; the active services, the containers'
# states and the logs are files under .state/ of this checkout (git-ignored). Output as LocalenvCli reads it.
set -euo pipefail
cd "$(dirname "$0")/.."
state=.state
mkdir -p "$state/containers" "$state/logs"
touch "$state/active"

die() { echo "localenv: $*" >&2; exit 1; }
json() { local s=${1//\\/\\\\}; printf '"%s"' "${s//\"/\\\"}"; }
definitions() { grep -Ev '^[[:space:]]*(#|$)' services.conf; }
is_active() { grep -qx "$1" "$state/active"; }

# Sets group, name, display, compose, domain, upstream and preset from a services.conf line.
parse() { IFS='|' read -r group name display compose domain upstream preset <<<"$1"; compose=${compose//,/ }; }
require_service() {
    local line
    line=$(definitions | awk -F'|' -v n="$1" '$2 == n') || true
    [ -n "$line" ] || die "unknown service: $1"
    parse "$line"
}

# Prints a line and appends it to the service's log.
say() { echo "$1"; echo "$(date '+%F %T') $1" >> "$state/logs/$name.log"; }
start_containers() { for c in $compose; do echo running > "$state/containers/$c"; say "Container $c  Started"; done; }
remove_containers() {
    for c in $compose; do
        if [ -f "$state/containers/$c" ]; then rm "$state/containers/$c"; say "Container $c  Removed"; fi
    done
}
for_active() { while IFS= read -r line; do parse "$line"; if is_active "$name"; then "$@"; fi; done < <(definitions); }

containers_json() {
    local sep='' c
    for c in "$@"; do
        [ -f "$state/containers/$c" ] || continue
        printf '%s{"Service":%s,"State":%s}' "$sep" "$(json "$c")" "$(json "$(cat "$state/containers/$c")")"
        sep=,
    done
}

# .env and .env.local as KEY<tab>VALUE lines: "export " and one pair of surrounding quotes dropped.
read_env() {
    [ -f "$1" ] || return 0
    sed -nE 's/^[[:space:]]*(export[[:space:]]+)?([A-Za-z_][A-Za-z0-9_]*)=(.*)$/\2\t\3/p' "$1" | while IFS=$'\t' read -r k v; do
        if [[ $v =~ ^\"(.*)\"$ || $v =~ ^\'(.*)\'$ ]]; then v=${BASH_REMATCH[1]}; fi
        printf '%s\t%s\n' "$k" "$v"
    done
}
declare -A defaults=() locals=()
keys=()
load_settings() {
    local k v
    while IFS=$'\t' read -r k v; do keys+=("$k"); defaults[$k]=$v; done < <(read_env .env)
    while IFS=$'\t' read -r k v; do [[ -v defaults[$k] || -v locals[$k] ]] || keys+=("$k"); locals[$k]=$v; done < <(read_env .env.local)
}

command=${1:-}
[ $# -gt 0 ] && shift
case "$command" in
list)
    printf '{"services":['
    sep=''
    while IFS= read -r line; do
        parse "$line"
        names=''
        for c in $compose; do names+="${names:+,}$(json "$c")"; done
        is_active "$name" && active=true || active=false
        printf '%s{"group":%s,"name":%s,"displayName":%s,"active":%s,"composeServices":[%s]}' \
            "$sep" "$(json "$group")" "$(json "$name")" "$(json "$display")" "$active" "$names"
        sep=,
    done < <(definitions)
    printf ']}\n'
    ;;
domains)
    printf '{"routes":['
    sep=''
    while IFS= read -r line; do
        parse "$line"
        [ -n "$domain" ] || continue
        printf '%s{"group":%s,"service":%s,"url":%s,"upstream":%s,"preset":%s}' \
            "$sep" "$(json "$group")" "$(json "$name")" "$(json "https://$domain")" "$(json "$upstream")" "$(json "$preset")"
        sep=,
    done < <(definitions)
    printf ']}\n'
    ;;
status)
    if [ -z "${1:-}" ] || [ "$1" = --json ]; then
        # shellcheck disable=SC2046
        printf '{"containers":[%s]}\n' "$(containers_json $(ls "$state/containers"))"
    else
        require_service "$1"
        is_active "$name" && active=true || active=false
        # shellcheck disable=SC2086
        printf '{"service":%s,"displayName":%s,"active":%s,"containers":[%s]}\n' \
            "$(json "$name")" "$(json "$display")" "$active" "$(containers_json $compose)"
    fi
    ;;
enable)
    require_service "${1:-}"
    is_active "$name" || echo "$name" >> "$state/active"
    say "Enabling $name"
    start_containers
    ;;
disable)
    require_service "${1:-}"
    { grep -vx "$name" "$state/active" || true; } > "$state/active.new"
    mv "$state/active.new" "$state/active"
    say "Disabling $name"
    remove_containers
    ;;
restart)
    if [ -n "${1:-}" ]; then
        require_service "$1"
        if is_active "$name"; then say "Restarting $name"; start_containers; else say "$name is not enabled; nothing to restart"; fi
    else
        for_active eval 'say "Restarting $name"; start_containers'
    fi
    ;;
down)
    while IFS= read -r line; do parse "$line"; remove_containers; done < <(definitions)
    echo "Environment stopped"
    ;;
refresh-images)
    for_active eval 'for c in $compose; do say "Pulling $c ... done"; done'
    ;;
refresh-active-repos)
    failed=0
    refresh_repo() {
        if [ -d "repos/$name/.git" ]; then
            say "Updating repos/$name"
            git -C "repos/$name" pull --ff-only 2>&1 || failed=1
        else
            say "repos/$name: no repository, skipped"
        fi
    }
    for_active refresh_repo
    exit "$failed"
    ;;
settings)
    load_settings
    if [ "${1:-}" = save ]; then
        [ "${2:-}" = --base64 ] || die "settings save takes --base64"
        lines=()
        while IFS= read -r line; do
            k=${line%%=*} encoded=${line#*=}
            [ -n "$k" ] || continue
            v=$(printf '%s' "$encoded" | base64 -d) || die "$k: not base64"
            if [[ -v defaults[$k] && ${defaults[$k]} == "$v" ]]; then continue; fi
            lines+=("$k=\"$v\"")
        done
        printf '%s\n' "${lines[@]+"${lines[@]}"}" | grep -v '^$' > .env.local || true
        echo "Saved ${#lines[@]} local overrides to .env.local"
    else
        printf '{"settings":['
        sep=''
        for k in "${keys[@]+"${keys[@]}"}"; do
            [[ -v locals[$k] ]] && { value=${locals[$k]}; overridden=true; } || { value=${defaults[$k]}; overridden=false; }
            [[ -v defaults[$k] ]] && default=$(json "${defaults[$k]}") || default=null
            [[ $k =~ (PASSWORD|SECRET|TOKEN|KEY)$ ]] && secret=true || secret=false
            printf '%s{"key":%s,"value":%s,"defaultValue":%s,"overridden":%s,"secret":%s}' \
                "$sep" "$(json "$k")" "$(json "$value")" "$default" "$overridden" "$secret"
            sep=,
        done
        printf ']}\n'
    fi
    ;;
logs)
    require_service "${1:-}"
    touch "$state/logs/$name.log"
    exec tail -n +1 -F "$state/logs/$name.log"
    ;;
console)
    require_service "${1:-}"
    is_active "$name" || die "$name is not enabled; enable it to open its console"
    [ -d "repos/$name" ] && cd "repos/$name"
    echo "Console of $display in $PWD: type commands, exit to leave."
    exec bash
    ;;
*)
    die "unknown command: '$command' (list, domains, status, enable, disable, restart, down, refresh-images, refresh-active-repos, settings, logs, console)"
    ;;
esac

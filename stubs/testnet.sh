#!/usr/bin/env bash
# Stand-in for the routers between a phone and a traced host: a test network on this machine.
# Leaves two network namespaces, trrouter (10.77.1.2 and 10.77.2.1) and trtarget (10.77.2.2),
# joined to this machine (10.77.1.1) by veth pairs, so that the target is two hops away.
# Then starts the whois stand-in (Whois.java) on port 43 unless something listens there already.
# Needs root and iproute2; run it as often as you like.
set -e
cd "$(dirname "$0")"
if ! ip route show 10.77.2.0/24 | grep -q 'via 10.77.1.2'; then
	ip netns del trrouter 2>/dev/null || true
	ip netns del trtarget 2>/dev/null || true
	ip netns add trrouter
	ip netns add trtarget
	ip link add trveth0 type veth peer name trveth1 netns trrouter
	ip -n trrouter link add trveth2 type veth peer name trveth3 netns trtarget
	ip addr add 10.77.1.1/24 dev trveth0
	ip -n trrouter addr add 10.77.1.2/24 dev trveth1
	ip -n trrouter addr add 10.77.2.1/24 dev trveth2
	ip -n trtarget addr add 10.77.2.2/24 dev trveth3
	ip link set trveth0 up
	ip -n trrouter link set trveth1 up
	ip -n trrouter link set trveth2 up
	ip -n trtarget link set trveth3 up
	ip netns exec trrouter sysctl -qw net.ipv4.ip_forward=1
	# Both answer every probe: without a limit on ICMP errors, repeated traces see no "*".
	for ns in trrouter trtarget; do ip netns exec $ns sysctl -qw net.ipv4.icmp_ratelimit=0; done
	ip route add 10.77.2.0/24 via 10.77.1.2
	ip -n trtarget route add default via 10.77.2.1
fi
listening() { (exec 3<>/dev/tcp/127.0.0.1/43) 2>/dev/null; }
if ! listening; then
	setsid nohup java Whois.java routes.txt >/dev/null 2>&1 &
	for i in $(seq 150); do listening && break; sleep 0.2; done
fi

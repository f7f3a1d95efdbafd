#!/bin/sh
# Stand-in for the host's child wizard (see README): it leaves the system file as it is and
# exits 0; given --record_file=R it writes R.ptf with the one EVENT it did.
module=""
record=""
for arg in "$@"
do
   case "$arg" in
      --module_name=*) module="${arg#*=}" ;;
      --record_file=*) record="${arg#*=}" ;;
   esac
done
if [ -n "$record" ]
then
   printf 'EVENT\n{\n   action = "wizard_finish";\n   module_name = "%s";\n}\n' "$module" > "$record.ptf"
fi
exit 0

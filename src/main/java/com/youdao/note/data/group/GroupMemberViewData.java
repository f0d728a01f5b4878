/*
 * Pairs a user's profile with their membership record for display in a member list, and supplies
 * the sort order and the name and role labels the list shows. The comparator reads both parts of
 * each entry and treats any missing part as a non-founder, unaccepted entry with an empty name.
 */
package com.youdao.note.data.group;

import android.text.TextUtils;

import com.youdao.note.data.BaseData;

import java.util.Comparator;

public class GroupMemberViewData extends BaseData{

    private static final long serialVersionUID = 6867768285918190731L;

    public GroupUserMeta user;

    public GroupMember member;

    public static class AdapterComparator implements Comparator<GroupMemberViewData>{

        /**
         * The try blocks in these helpers turn a null member or user into false or an empty name
         * instead of an exception.
         */
        private boolean isFounder(GroupMemberViewData memberViewData) {
            try {
                return GroupMember.ROLE_GROUP_FOUNDER.equals(memberViewData.member.getRole());
            } catch (Exception e) {}
            return false;
        }

        private boolean isAccepted(GroupMemberViewData memberViewData) {
            try {
                return memberViewData.member.isAccepted();
            } catch (Exception e) {}
            return false;
        }

        private String nameOf(GroupMemberViewData memberViewData) {
            try {
                String name = getName(memberViewData);
                return name == null ? "" : name;
            } catch (Exception e) {}
            return "";
        }

        @Override
        public int compare(GroupMemberViewData lhs, GroupMemberViewData rhs) {
            int ret = -1;
            try {
                // Order: founder first, then accepted members before pending ones, then by name.
                if (isFounder(lhs)) {
                    return ret;
                }
                if (isFounder(rhs)) {
                    return 1;
                }

                if (isAccepted(lhs) && !isAccepted(rhs)) {
                    return ret;
                }
                if (!isAccepted(lhs) && isAccepted(rhs)) {
                    return 1;
                }

                String sLeft = nameOf(lhs);
                String sRight = nameOf(rhs);
                try {
                    // Names are encoded as GB2312 and each byte is read back as one ISO-8859-1
                    // char, so compareTo compares the GB2312 bytes as unsigned values; if the
                    // encoding is unavailable, plain String order is used instead.
                    String chLeft = new String(sLeft.getBytes("GB2312"), "ISO-8859-1");
                    String chRight = new String(sRight.getBytes("GB2312"), "ISO-8859-1");
                    return chLeft.compareTo(chRight);
                } catch (Exception e) {
                    return sLeft.compareTo(sRight);
                }
            } catch (Exception e) {
            }
            return ret;
        }
    }

    public static String getName(GroupMemberViewData memberViewData) {
        if (!TextUtils.isEmpty(memberViewData.user.getAliasName())) {
            return memberViewData.user.getAliasName();
        }
        return memberViewData.user.getName();
    }

    public static String getRoleName(GroupMemberViewData memberViewData) {
        return memberViewData.member.getRoleName();
    }
}

package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;

/** Stand-in for the host platform's non-stack block (a logical yard block without stacks): only what this module calls. */
public class NonStackBlock extends AbstractYardBlock {

    /** @return the non-stack block of the given name in the model, made (and stored) when there is none */
    public static NonStackBlock findOrCreateNonStackBlock(final YardBinModel inModel, final String inName) {
        AbstractYardBlock block = inModel.findYardBlockFromCode(inName);
        if (block instanceof NonStackBlock) {
            return (NonStackBlock) block;
        }
        NonStackBlock created = new NonStackBlock();
        created.setBlockName(inName);
        inModel.addBlock(created);
        HibernateApi.getInstance().save(created);
        return created;
    }

    /** A non-stack block is a logical block. */
    @Override
    public boolean isLogicalBlock() {
        return true;
    }
}

package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.Map;

/**
* This is the interface which has to be implemented by the reaction
* result enumerator classes.
*/

interface ReactionResultEnumerator extends Serializable {
    
    /**
     * Sets the reactants.
     *
     * @param reactants the reactants to react
     * @throws beldetia.reaction.ReactionException could not set the reactants
     */
    void setReactants(Molecule[] reactants) throws ReactionException;
    
    /**
     * Sets the reaction options.
     * 
     * @param options the reaction options
     */
    void setOptions(ReactorOptions options);
    
    /**
     * Executes the reaction on the actual components.
     *
     * @throws beldetia.reaction.ReactionException React-time configurable problems.
     *                                             Possible reasons include: more reactants than expected; reaction
     *                                             cancelled.
     * @return the results of the reaction
     */
    Molecule[] react() throws ReactionException;
    
    public Map<MolAtom, AtomIdentifier> getReactionMap();
}
